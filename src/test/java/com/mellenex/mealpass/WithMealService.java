/*
 * Base class for the Robolectric tests: before each test it starts a MealService on a new
 * temporary folder, saves its url as the app's base address, and stops it afterwards. Tests steer
 * the service by writing files into folder and wait for asynchronous work with waitFor.
 */
package com.mellenex.mealpass;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.MealService;

/** Starts the meal service stub and points the app at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithMealService {
    /**
     * The rule gives each test a new folder, so data files written by one test do not reach the
     * next.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    MealService service;

    @Before
    public void startService() throws Exception {
        service = new MealService(folder.getRoot().toPath());
        // commit writes at once, so the address is in place before any activity reads it.
        accounts().edit().putString(LoginActivity.PREFS_BASE_URL, service.url()).commit();
    }

    @After
    public void stopService() {
        service.stop();
    }

    static SharedPreferences accounts() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("mellenex_saved_accounts", Context.MODE_PRIVATE);
    }

    /** Runs the main looper until the condition holds, for 20 s at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            Thread.sleep(20);
            // The sleep gives background threads real time; idleFor then runs the main-looper
            // tasks due within the next 200 ms of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }
}
