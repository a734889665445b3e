/*
 * Turns the -Dintents system property into intents run through ServiceHost, one command after
 * another. The first word of a command names either a service class in the package or an
 * AudioCacheService action, and the remaining KEY=VALUE words become extras under the package's
 * extra. prefix. While it runs, it prints each package broadcast, and each sending of an autoplay
 * PendingIntent. Finally it prints the state of every item named by FROM_URI.
 */
package com.cynelia.maulidsimtuddurormp3offline;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * The start command (see README.md): runs the intents given in -Dintents through
 * AudioCacheService, hosted by Robolectric, and prints what comes back. Its name keeps it out of
 * the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        ServiceHost host = new ServiceHost();
        host.onBroadcast = intent -> System.out.println("BROADCAST " + describe(intent));
        List<String> uris = new ArrayList<>();
        // Commands are separated by ';', and with no property a single START command runs; "START
        // FROM_URI=u" gives action START with the string extra FROM_URI=u.
        for (String command : System.getProperty("intents", "START").split(";")) {
            String[] words = command.trim().split("\\s+");
            // A blank command, such as the one after a trailing ';', splits into one empty word
            // and is skipped.
            if (words[0].isEmpty()) {
                continue;
            }
            Intent intent = new Intent();
            for (int i = 1; i < words.length; i++) {
                // The key ends at the first '=', so "A=b=c" gives key A and value "b=c"; a word
                // with no '=' makes substring throw.
                String key = words[i].substring(0, words[i].indexOf('='));
                String value = words[i].substring(key.length() + 1);
                String extra = ServiceHost.PACKAGE + "extra." + key;
                if (key.equals("AUTOPLAY_INTENT")) {
                    intent.putExtra(extra, autoplayIntent(host, value));
                } else if (value.equals("true") || value.equals("false")) {
                    intent.putExtra(extra, Boolean.parseBoolean(value));
                } else {
                    intent.putExtra(extra, value);
                }
                // Each FROM_URI is remembered once, in the order first seen, for the ITEM lines.
                if (key.equals("FROM_URI") && !uris.contains(value)) {
                    uris.add(value);
                }
            }
            try {
                // A first word that names a class goes through startService, and runUntil's step
                // delivers it to that class's instance.
                intent.setClass(host.application, Class.forName(ServiceHost.PACKAGE + words[0]));
                host.application.startService(intent);
            } catch (ClassNotFoundException e) {
                // Any other first word becomes an AudioCacheService action and bypasses the host
                // queues.
                intent.setAction(ServiceHost.PACKAGE + "AudioCache.action." + words[0]);
                host.start(intent);
            }
            // Settling after every command keeps each command's broadcasts before the next
            // command's.
            host.settle();
        }
        for (String uri : uris) {
            CacheItem item = host.service.getItem(uri);
            System.out.println("ITEM " + uri + " state=" + item.getState() + " cached="
                    + item.getKeepFlag() + " path=" + item.getPath());
        }
        host.close();
    }

    /** A PendingIntent that broadcasts the given action; its sending is printed as AUTOPLAY. */
    private static PendingIntent autoplayIntent(ServiceHost host, final String action) {
        // Registered on the application, not on LocalBroadcastManager, so an autoplay never enters
        // host.broadcasts and is printed only as AUTOPLAY.
        host.application.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("AUTOPLAY " + action);
            }
        }, new IntentFilter(action), Context.RECEIVER_NOT_EXPORTED);
        return PendingIntent.getBroadcast(host.application, 0, new Intent(action),
                PendingIntent.FLAG_IMMUTABLE);
    }

    /** The part of the action after "broadcast.", then each extra as KEY=VALUE, short names. */
    private static String describe(Intent intent) {
        String action = intent.getAction();
        // 10 is the length of "broadcast.", so PACKAGE + "AudioCache.broadcast.PROGRESS" prints as
        // PROGRESS.
        StringBuilder line = new StringBuilder(action.substring(action.indexOf("broadcast.") + 10));
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // Sorting the keys keeps the output stable; a key such as PACKAGE + "extra.FROM_URI"
            // prints as FROM_URI.
            for (String key : new TreeSet<>(extras.keySet())) {
                line.append(' ').append(key.substring(key.lastIndexOf('.') + 1)).append('=')
                        .append(extras.get(key));
            }
        }
        return line.toString();
    }
}
