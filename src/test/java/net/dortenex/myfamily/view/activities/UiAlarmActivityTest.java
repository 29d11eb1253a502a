package net.dortenex.myfamily.view.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.dortenex.myfamily.Navigator;
import net.dortenex.myfamily.R;
import net.dortenex.myfamily.model.Model;
import net.dortenex.myfamily.services.AlarmService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The SOS screen: a tap starts the alarm service for the family, a second tap stops it.
 */
@RunWith(RobolectricTestRunner.class)
public class UiAlarmActivityTest extends UiTestBase {

    @Test
    public void tapStartsTheAlarmAndTheNextTapStopsIt() throws Exception {
        twoDevicesInOneFamily("alarm-a", "alarm-b");
        Navigator.openAlarm(app, familyId);
        AlarmActivity alarm = follow(AlarmActivity.class);
        // services the app started before (the push service)
        while (shadowOf(app).getNextStartedService() != null) ;

        alarm.findViewById(R.id.btn_alarm_activity).performClick();
        assertTrue(Model.getInstance().master.is_alarm());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        assertEquals(familyId, service.getLongExtra("familyid", 0));

        alarm.findViewById(R.id.btn_alarm_activity).performClick();
        assertFalse(Model.getInstance().master.is_alarm());
        assertEquals(AlarmService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
