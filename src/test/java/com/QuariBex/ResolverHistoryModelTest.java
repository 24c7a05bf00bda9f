/*
 * A single test points the model at this app's launcher intent, chooses entry 0 and checks what
 * the listener receives.
 */
package com.QuariBex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The share chooser's history: a listener that takes the choice gets the chosen activity's intent. */
@RunWith(RobolectricTestRunner.class)
public class ResolverHistoryModelTest {
    @Test public void listenerGetsTheChosenIntentAndTakingItLaunchesNothing() {
        Application app = RuntimeEnvironment.getApplication();
        ResolverHistoryModel model = ResolverHistoryModel.getInstance(app, "");
        // Limiting the intent to this app's package makes the only launcher match Audio53924, and
        // the test expects it at entry 0.
        model.setIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()));
        List<Intent> chosen = new ArrayList<Intent>();
        model.setOnChooseActivityListener(intent -> chosen.add(intent));
        // chooseActivity returns null once the listener has taken the intent.
        assertNull(model.chooseActivity(0));
        assertEquals(Audio53924.class.getName(), chosen.get(0).getComponent().getClassName());
    }
}
