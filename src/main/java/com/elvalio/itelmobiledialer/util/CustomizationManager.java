package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import com.elvalio.itelmobiledialer.signalling.StunInfo;

/** Keeps the operator's customisation switches of the configuration in the settings. */
public final class CustomizationManager {
    private static CustomizationManager instance;
    private final Context context;

    private CustomizationManager(Context c) { context = c.getApplicationContext(); }

    public static synchronized CustomizationManager getInstance(Context c) {
        if (instance == null) instance = new CustomizationManager(c);
        return instance;
    }

    public void apply(StunInfo info) {
        context.getSharedPreferences("MobileDialer", 0).edit().putBoolean("customization", info.enableCustomization)
                .putString("image_url", info.imageDownloadURL).putLong("image_checksum", info.imageChecksum).apply();
    }

    private File backgroundFile() { return new File(context.getFilesDir(), "background_image"); }

    /** Shows the operator's background image when customisation is on and it was fetched. */
    public void loadBackgroundImage(Context c, ImageView view) {
        File f = backgroundFile();
        if (view == null || !context.getSharedPreferences("MobileDialer", 0).getBoolean("customization", false) || !f.exists()) return;
        view.setImageBitmap(BitmapFactory.decodeFile(f.getPath()));
    }

    /** Keeps the switch; when on, fetches the configured image once per checksum. */
    public void applyCustomization(Context c, boolean enabled) {
        final SharedPreferences p = context.getSharedPreferences("MobileDialer", 0);
        p.edit().putBoolean("customization", enabled).apply();
        final String url = p.getString("image_url", null);
        final long sum = p.getLong("image_checksum", 0);
        if (!enabled || url == null || url.isEmpty() || (backgroundFile().exists() && p.getLong("image_fetched", -1) == sum)) return;
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream(); OutputStream out = new FileOutputStream(backgroundFile())) {
                byte[] b = new byte[8192];
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                p.edit().putLong("image_fetched", sum).apply();
            } catch (Exception e) {
            }
        }).start();
    }
}
