/*
 * Finds the newest last known position of the device and returns it with a place name. onPostInit
 * asks for fine location permission when needed, and locate() runs once the permission is granted.
 * locate() fills the coordinates text and enables Send only when a fix exists. send() packs the
 * typed name, or the coordinates text when the name is blank, into a LocationMeta as the activity
 * result.
 */
package com.selsatec.chat.logic.chat_root.location;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.selsatec.android.widget.ActivityRoot;
import com.selsatec.chat.R;
import com.selsatec.chat.logic.chat_root.model.LocationMeta;

/**
 * Where the user is (the device's last known location), with a name the user may give the place; Send returns
 * it to the chat as extra "location" (a LocationMeta).
 */
public class LocationChooseActivity extends ActivityRoot {
    /**
     * Newest fix found by locate(); it stays null when no provider has one.
     */
    private Location location = null;

    @Override
    protected void onInitData(Bundle savedInstanceState) {
        setContentView(R.layout.location_choose);
        findViewById(R.id.location_choose_backBtn).setOnClickListener(v -> finish());
        findViewById(R.id.location_choose_sendBtn).setOnClickListener(v -> send());
    }

    @Override
    protected void onPostInit() {
        // With permission already granted it locates at once. Otherwise it requests the permission
        // with request code 1, and the answer arrives in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locate();
        else
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, since a single permission was asked for. A denial
        // leaves the screen without coordinates.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            locate();
    }

    /** The newest fix any provider has. */
    private void locate() {
        LocationManager manager = getSystemService(LocationManager.class);
        for (String provider : manager.getProviders(true)) {
            Location fix = manager.getLastKnownLocation(provider);
            // Keeps the fix with the latest time: a GPS fix at time 1000 and a network fix at 2000
            // leave the network one. Only enabled providers are asked.
            if (fix != null && (location == null || fix.getTime() > location.getTime()))
                location = fix;
        }
        ((TextView) findViewById(R.id.location_choose_coordinatesView)).setText(location == null
                ? getString(R.string.location_choose_unavailable)
                : getString(R.string.location_choose_coordinates, location.getLatitude(), location.getLongitude()));
        // Send is enabled only once a fix is known.
        findViewById(R.id.location_choose_sendBtn).setEnabled(location != null);
    }

    private void send() {
        String name = ((EditText) findViewById(R.id.location_choose_nameEdit)).getText().toString().trim();
        // A blank or whitespace-only name falls back to the formatted coordinates.
        String shown = name.isEmpty() ? getString(R.string.location_choose_coordinates, location.getLatitude(), location.getLongitude()) : name;
        setResult(RESULT_OK, new Intent().putExtra("location", new LocationMeta(shown, location.getLatitude(), location.getLongitude())));
        finish();
    }
}
