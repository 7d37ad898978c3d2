/*
 * Inflates the settings layout under Robolectric and checks that the ids in ResourceIds resolve to
 * views of the expected types.
 */
package app.prefs;

import static org.junit.Assert.assertTrue;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import secureauth.android.token.cn.R;

/** The two numeric ids that SettingActivity looks up must land on the settings layout's views. */
@RunWith(RobolectricTestRunner.class)
public class ResourceIdsTest {

    @Test
    public void fixedIdsAreTheSettingsListAndVersionText() {
        View settings = LayoutInflater.from(ApplicationProvider.getApplicationContext())
                .inflate(R.layout.activity_settings, null);
        // findViewById gives null for an id the layout lacks, and null fails instanceof, so a
        // missing id also fails the test.
        assertTrue(settings.findViewById(ResourceIds.settingsVersionId) instanceof TextView);
        assertTrue(settings.findViewById(ResourceIds.settingsListId) instanceof RecyclerView);
    }
}
