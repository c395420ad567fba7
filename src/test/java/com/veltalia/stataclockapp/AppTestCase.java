/*
 * Tests build their data straight in the service's maps through account, hand, member and invite,
 * then drive the app through its screens, with logIn going through LoginActivity the way a user
 * would. waitFor lets requests on background threads finish by pumping the main looper, where
 * their results are delivered. startService runs before each test, so every singleton is reset
 * before the test first touches it.
 */
package com.veltalia.stataclockapp;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import clockservice.ClockService;

import com.veltalia.stataclockapp.api.Api;
import com.veltalia.stataclockapp.helper.AccountManager;
import com.veltalia.stataclockapp.ui.auth.LoginActivity;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the clock-service stand-in on a free port for each test, points Api at it, and gives the
 * app's singletons a fresh start, since they outlive one test's Application under Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected ClockService service;
    protected Application app;

    @Before
    public void startService() throws Exception {
        service = new ClockService(0);
        // Api is reset after the URL property is set, so no instance from an earlier test keeps an
        // older service URL.
        System.setProperty(Api.API_URL_PROPERTY, service.url());
        app = RuntimeEnvironment.getApplication();
        reset(Api.class);
        reset(AccountManager.class);
        // The encryption manager is created again at once, with this test's Application.
        reset(VeltaLiaEncryptionManager.class);
        VeltaLiaEncryptionManager.getInstance(app);
    }

    @After
    public void stopService() {
        service.stop();
    }

    private static void reset(Class<?> singleton) throws Exception {
        // Nulls the private static mInstance field by reflection; a class without that field fails
        // setup with NoSuchFieldException.
        Field field = singleton.getDeclaredField("mInstance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper until the condition holds, while requests finish on other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline is 10 seconds. The condition is checked after each idle and before the
        // deadline test, so one met at the last moment still passes. idle runs queued main-looper
        // work, such as results observed on the main thread, and the 10 ms sleep gives request
        // threads time.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("Condition not met in time");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of ending the wait early.
                throw new AssertionError(e);
            }
        }
    }

    /** An account in the stand-in, as the app's sign-up would make it. */
    protected ClockService.Account account(String email, String password) {
        ClockService.Account account = new ClockService.Account();
        account.id = "acc-" + email;
        account.email = email;
        account.pw = DigestUtils.md5Hex(password);
        service.accounts.put(account.id, account);
        return account;
    }

    protected ClockService.Slot hand(String clockId, int hand) {
        // Slots are only looked up here, never created; a clock without that hand number fails
        // with AssertionError.
        for (ClockService.Slot slot : service.slots.values()) {
            if (slot.clockId.equals(clockId) && slot.hand == hand) {
                return slot;
            }
        }
        throw new AssertionError("No hand " + hand + " on " + clockId);
    }

    protected ClockService.Slot member(ClockService.Account account, String clockId, int hand) {
        ClockService.Slot slot = hand(clockId, hand);
        // Gives the slot to the account by id and e-mail; the returned slot is the object held by
        // the service, so tests can later check changes made to it, such as accountId after an
        // accept.
        slot.accountId = account.id;
        slot.email = account.email;
        return slot;
    }

    protected ClockService.Invite invite(String email, ClockService.Slot slot) {
        ClockService.Invite invite = new ClockService.Invite();
        invite.email = email;
        invite.slotId = slot.id;
        invite.clockId = slot.clockId;
        // The invite is stored under its slot's id and names the invited e-mail and the slot's
        // clock.
        service.invites.put(slot.id, invite);
        return invite;
    }

    /** Logs in through the launcher screen and returns the screen it went on to. */
    protected Intent logIn(String email, String password) {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        Activity activity = login.get();
        type(activity, R.id.email, email);
        type(activity, R.id.password, password);
        activity.findViewById(R.id.login_button).performClick();
        // Waits for the screen to finish and returns the Intent it started; a refused login never
        // finishes, so waitFor fails at its deadline.
        waitFor(activity::isFinishing);
        return shadowOf(activity).getNextStartedActivity();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }
}
