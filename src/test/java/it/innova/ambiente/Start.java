package it.innova.ambiente;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.JavascriptInterface;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start, which README's start command runs and the test run leaves out: MainWebViewActivity in
 * Robolectric, on a Wi-Fi network at 127.0.0.1 named by the setting start.ssid. It prints the
 * address that its WebView loaded, makes the bridge calls that start.calls names, as the page
 * would ("name(arg, arg); name()"), and prints each event that the app throws back, and each screen
 * that it opens, until none has come for start.wait seconds.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Phone phone = new Phone();
        phone.joinWifi(System.getProperty("start.ssid", "home"), "127.0.0.1");
        System.out.println("loaded " + shadowOf(phone.webView).getLastLoadedUrl());

        for (String call : System.getProperty("start.calls", "").split(";")) {
            if (call.isBlank())
                continue;
            String name = call.substring(0, call.indexOf('(')).trim();
            String inner = call.substring(call.indexOf('(') + 1, call.lastIndexOf(')')).trim();
            String[] args = inner.isEmpty() ? new String[0] : inner.split("\\s*,\\s*");
            Method method = bridgeMethod(name, args.length);
            Object[] values = new Object[args.length];
            for (int i = 0; i < args.length; i++)
                values[i] = method.getParameterTypes()[i] == int.class ? Integer.parseInt(args[i]) : args[i];
            System.out.println("call " + call.trim());
            method.invoke(phone.activity, values);
        }

        long wait = Long.parseLong(System.getProperty("start.wait", "25")) * 1000;
        for (String event = ""; event != null; ) {
            event = phone.nextEvent(wait);
            for (Intent opened; (opened = shadowOf(phone.activity).getNextStartedActivity()) != null; )
                System.out.println("opened " + opened.getAction());
            if (event != null)
                System.out.println("event " + event);
        }
    }

    private static Method bridgeMethod(String name, int arguments) {
        for (Method method : MainWebViewActivity.class.getMethods())
            if (method.getName().equals(name) && method.getParameterCount() == arguments && method.isAnnotationPresent(JavascriptInterface.class))
                return method;
        throw new IllegalArgumentException("no bridge method " + name + " with " + arguments + " arguments");
    }
}
