package com.lanneno.app.widget;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.lanneno.app.MainActivity;
import com.lanneno.app.R;

import java.util.Locale;

/**
 * Quick Settings tile - the faster sibling of the home-screen widget.
 * Tap it from the shade and the app opens. Shows a price preview as the
 * subtitle when one has been published, otherwise a hint.
 *
 * render() re-reads CheapestWidgetState on every onStartListening(), so the
 * tile shows the stored data as of the moment the shade opened.
 */
public final class CheapestFuelTileService extends TileService {
    @Override
    public void onStartListening() {
        super.onStartListening();
        // Re-read on every shade open, so a publish made while the shade was closed shows the next
        // time it opens.
        render();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onClick() {
        super.onClick();

        Intent intent = new Intent(this, MainActivity.class)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // On a locked device the launch waits until the user unlocks, because the activity opens
        // from the shade.
        unlockAndRun(() -> {
            // API 34 adds the PendingIntent overload and deprecates the Intent one. Request code 0
            // with FLAG_UPDATE_CURRENT reuses a single PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                PendingIntent pending = PendingIntent.getActivity(
                    this,
                    0,
                    intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                );
                startActivityAndCollapse(pending);
                return;
            }
            //noinspection deprecation
            startActivityAndCollapse(intent);
        });
    }

    private void render() {
        Tile tile = getQsTile();
        // The tile can be unbound here, so there is nothing to draw.
        if (tile == null) {
            return;
        }
        tile.setState(Tile.STATE_ACTIVE);
        tile.setIcon(Icon.createWithResource(this, R.drawable.ic_qs_fuel));
        tile.setLabel(getString(R.string.qs_cheapest_fuel_label));
        // setSubtitle exists only from API 29. Older devices show the label alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            tile.setSubtitle(subtitle());
        }
        tile.updateTile();
    }

    private CharSequence subtitle() {
        if (CheapestWidgetState.neverWritten(this)) {
            return getString(R.string.qs_cheapest_fuel_hint);
        }
        CheapestWidgetState.Snapshot s = CheapestWidgetState.read(this);
        // A reportedAt of 0 is read()'s default for an absent key. Without this check it would
        // render as a decades-old age.
        if (!s.hasPrice || s.reportedAt <= 0) {
            return getString(R.string.qs_cheapest_fuel_hint);
        }
        String age = CheapestWidgetAge.describe(s.reportedAt, System.currentTimeMillis());
        // With an empty fuel type the leading space is dropped too, e.g. "172.9¢ · 5 minutes ago".
        // The default locale may print a comma, unlike the widget's fixed Locale.US.
        String fuel = (s.fuelType == null || s.fuelType.isEmpty()) ? "" : " " + s.fuelType;
        return String.format(Locale.getDefault(), "%.1f¢%s · %s", s.priceCpl, fuel, age);
    }
}
