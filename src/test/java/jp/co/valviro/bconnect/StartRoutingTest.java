package jp.co.valviro.bconnect;

import android.app.Activity;

import org.junit.Test;

import jp.co.valviro.bconnect.architecture.ui.views.activity.FacilitySettingsActivity;
import jp.co.valviro.bconnect.architecture.ui.views.activity.TutorialActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartRoutingTest extends AppTestBase {

    @Test
    public void freshInstallShowsTheTutorial() {
        Activity entry = launch();
        Activity tutorial = follow(entry);
        assertEquals(TutorialActivity.class, tutorial.getClass());
        System.out.println(texts(tutorial.getWindow().getDecorView()));
    }

    @Test
    public void withoutFacilityTheFacilitySettingsTabOpens() {
        tutorialSeen();
        Activity entry = launch();
        Activity settings = follow(entry);
        assertEquals(FacilitySettingsActivity.class, settings.getClass());
        waitUntil(() -> texts(settings.getWindow().getDecorView()).contains("施設ID"));
        System.out.println(texts(settings.getWindow().getDecorView()));
        assertTrue(entry.isFinishing());
    }
}
