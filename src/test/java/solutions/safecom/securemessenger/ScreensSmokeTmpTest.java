package solutions.safecom.securemessenger;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import solutions.safecom.securemessenger.activities.ContactTabsActivity;
import solutions.safecom.securemessenger.activities.CountrySearchActivity;
import solutions.safecom.securemessenger.activities.GroupCreateActivity;
import solutions.safecom.securemessenger.activities.SplashActivity;
import solutions.safecom.securemessenger.contacts.ui.FindFriendsTabs;
import solutions.safecom.securemessenger.contacts.ui.InviteFriendsTabs;
import solutions.safecom.securemessenger.model.ContactsModel;
import solutions.safecom.securemessenger.database.mappers.DBContactsMapper;
import solutions.safecom.securemessenger.stubs.DeviceContactsProvider;
import solutions.safecom.securemessenger.stubs.LocalServers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreensSmokeTmpTest {
    static void png(Activity a, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        View v = a.getWindow().getDecorView();
        v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, 480, 800);
        Bitmap b = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        v.draw(new Canvas(b));
        new File("/tmp/screens-png").mkdirs();
        try (FileOutputStream o = new FileOutputStream("/tmp/screens-png/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    @Test
    public void open() throws Exception {
        LocalServers.start();
        DeviceContactsProvider c = DeviceContactsProvider.register();
        c.addContact("Ann", new String[]{"+1 555 0100"}, new String[]{"ann@example.org"});
        c.addContact("Bob", new String[]{"+1 555 0101"}, new String[0]);
        png(Robolectric.setupActivity(SplashActivity.class), "splash");
        png(Robolectric.setupActivity(CountrySearchActivity.class), "country");
        png(Robolectric.buildActivity(FindFriendsTabs.class, new Intent().putExtra("selectedTab", 1)).setup().get(), "findfriends");
        ContactTabsActivity t = Robolectric.setupActivity(ContactTabsActivity.class);
        png(t, "contacttabs");
        ((ViewPager) t.findViewById(R.id.pager)).setCurrentItem(1);
        png(t, "contacttabs-groups");
        png(Robolectric.setupActivity(InviteFriendsTabs.class), "invite");
        png(Robolectric.buildActivity(GroupCreateActivity.class, new Intent().putExtra("status", 1).putExtra("group_id", "")).setup().get(), "groupcreate");
    }
}
