/*
 * Builds the signed-in screen: it fills the drawer header from the session, wires the menu button,
 * the notification button and the drawer items, and picks the first page from the launching
 * intent. show_page is the one path for every page change. It sets the header title, puts a new
 * fragment from page into nav_host_fragment, and closes the drawer. Logout goes through the
 * session instead and ends the activity. A teknisi without location permission is asked for it,
 * and live location starts from the permission result.
 */
package com.zaldetia.asis.activity;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.zaldetia.asis.R;
import com.zaldetia.asis.fragment.FragmentHome;
import com.zaldetia.asis.fragment.FragmentNotification;
import com.zaldetia.asis.fragment.FragmentSparepart;
import com.zaldetia.asis.fragment.FragmentUnitRequest;
import com.zaldetia.asis.libs.Helper;
import com.zaldetia.asis.libs.SessionManager;
import com.zaldetia.asis.tabfragment.TabFragmentRemote;


/**
 * The start after login: a header (title, btn_menu, btn_notif), the drawer with menu_teknisi, and
 * one container, nav_host_fragment, that swaps the pages. Started with fragment_notif "1" it
 * opens on the notifications.
 */
public class MainActivity extends AppCompatActivity {
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    TextView title, btn_menu, btn_notif;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The session is created before the header is filled, since the name, the role and the
        // photo all come from it.
        sessionManager = new SessionManager(MainActivity.this);

        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigationView);
        title = findViewById(R.id.title);
        btn_menu = findViewById(R.id.btn_menu);
        btn_notif = findViewById(R.id.btn_notif);

        // Index 0 is the drawer's first header view. The name, the role (passed through
        // Helper.ucfirst) and the photo are set once here and are not set again anywhere in this
        // class.
        View header = navigationView.getHeaderView(0);
        ((TextView) header.findViewById(R.id.txt_nama)).setText(sessionManager.get_data("user_fname"));
        ((TextView) header.findViewById(R.id.txt_jabatan)).setText(Helper.ucfirst(sessionManager.get_type_user()));
        Helper.ImagePiccaso(sessionManager.get_data("user_photo"), header.findViewById(R.id.profile_image));

        btn_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.START);
            }
        });
        btn_notif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show_page(R.id.btn_notif, "Notification");
            }
        });
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                // Logout is the only drawer item that does not change the page, and finish ends
                // this activity after logoutUser.
                if (item.getItemId() == R.id.navigation_logout) {
                    sessionManager.logoutUser(MainActivity.this);
                    finish();
                } else {
                    show_page(item.getItemId(), item.getTitle());
                }
                // Returning true marks the tapped item as the selected one in the drawer, for
                // logout as well as for the pages.
                return true;
            }
        });

        // Comparing from the literal side lets a missing extra (null) fall through to the home
        // page instead of throwing.
        if ("1".equals(getIntent().getStringExtra("fragment_notif"))) {
            show_page(R.id.btn_notif, "Notification");
        } else {
            // Only the home path ticks a drawer item; the notification path passes btn_notif's id,
            // which page maps to FragmentNotification.
            navigationView.setCheckedItem(R.id.navigation_home);
            // The title is read from the menu item, so the header shows the same text as the
            // drawer entry.
            show_page(R.id.navigation_home, navigationView.getMenu().findItem(R.id.navigation_home).getTitle());
        }

        // A teknisi's live location needs the permission; tracking starts once it is granted.
        if ("teknisi".equals(sessionManager.get_type_user())
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result array can be empty when the request is interrupted, hence the length check.
        // Only index 0 decides, which is fine location, the first permission asked for, and the
        // request code is not compared.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            sessionManager.runLiveLocation();
        }
    }

    /** The page behind each drawer item and btn_notif, one line each. */
    private Fragment page(int id) {
        if (id == R.id.navigation_handle_request) return new TabFragmentRemote();
        if (id == R.id.navigation_unit_request) return new FragmentUnitRequest();
        if (id == R.id.navigation_sparepart) return new FragmentSparepart();
        if (id == R.id.btn_notif) return new FragmentNotification();
        // Any id not matched above, navigation_home included, falls back to the home page. Each
        // call builds a new fragment, so a page starts fresh every time it is shown.
        return new FragmentHome(); // navigation_home
    }

    private void show_page(int id, CharSequence name) {
        title.setText(name);
        // replace removes whatever fragment the container held before adding the new one. commit
        // only schedules the change, so the new page attaches after this method returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.nav_host_fragment, page(id)).commit();
        // This is also called when the page comes from btn_notif or from the start in onCreate,
        // when the drawer is not open.
        drawerLayout.closeDrawer(GravityCompat.START);
    }
}
