package com.zenrivo.easysquare.usecases.onboarding;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;

/**
 * Runs the app's screens the way the app chains them: waits for the network answers of the portal
 * stand-in and starts each activity the app asks for.
 */
final class OnboardingTestSupport {

    private OnboardingTestSupport() {
    }

    /**
     * Waits up to timeoutMs for the app to start an activity and returns its intent, or null.
     */
    static Intent nextStarted(long timeoutMs) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(25);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /**
     * Lets background answers arrive for the given time, running the main looper meanwhile.
     */
    static void settle(long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static Activity launch(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Follows the activities the app starts (its own ones) until it rests; returns the last one.
     */
    static Activity follow(Activity activity) throws Exception {
        Intent next;
        while ((next = nextStarted(3000)) != null) {
            if (next.getComponent() == null || !next.getComponent().getClassName().startsWith("com.zenrivo.easysquare")) {
                System.out.println("Opens outside the app: " + next);
                break;
            }
            activity = launch(next);
        }
        return activity;
    }
}
