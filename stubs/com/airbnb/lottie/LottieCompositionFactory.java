// Stand-in for Lottie's LottieCompositionFactory: parses a composition from a stream, a string,
// an asset or a raw resource (synchronously).
package com.airbnb.lottie;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class LottieCompositionFactory {
    private LottieCompositionFactory() {
    }

    public static LottieResult<LottieComposition> fromJsonInputStreamSync(InputStream stream, String cacheKey) {
        try {
            return fromJsonStringSync(readAll(stream), cacheKey);
        } catch (IOException e) {
            return new LottieResult<>(e);
        } finally {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    public static LottieResult<LottieComposition> fromJsonStringSync(String json, String cacheKey) {
        try {
            return new LottieResult<>(parse(new JSONObject(json)));
        } catch (JSONException | RuntimeException e) {
            return new LottieResult<>(e);
        }
    }

    public static LottieResult<LottieComposition> fromAssetSync(Context context, String fileName) {
        try {
            return fromJsonInputStreamSync(context.getAssets().open(fileName), "asset_" + fileName);
        } catch (IOException e) {
            return new LottieResult<>(e);
        }
    }

    public static LottieResult<LottieComposition> fromRawResSync(Context context, int rawRes) {
        try {
            return fromJsonInputStreamSync(context.getResources().openRawResource(rawRes), "rawRes_" + rawRes);
        } catch (RuntimeException e) {
            return new LottieResult<>(e);
        }
    }

    private static String readAll(InputStream stream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = stream.read(buffer)) != -1) out.write(buffer, 0, n);
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static LottieComposition parse(JSONObject json) throws JSONException {
        int width = json.getInt("w");
        int height = json.getInt("h");
        float frameRate = (float) json.optDouble("fr", 30);
        float startFrame = (float) json.optDouble("ip", 0);
        float endFrame = (float) json.optDouble("op", startFrame);
        Map<String, LottieImageAsset> images = new HashMap<>();
        JSONArray assets = json.optJSONArray("assets");
        if (assets != null) {
            for (int i = 0; i < assets.length(); i++) {
                JSONObject asset = assets.getJSONObject(i);
                // Only image assets have a size; precompositions have layers instead.
                if (!asset.has("w") || !asset.has("p")) continue;
                LottieImageAsset image = new LottieImageAsset(asset.getInt("w"), asset.getInt("h"),
                        asset.getString("id"), asset.getString("p"), asset.optString("u", ""));
                String p = asset.getString("p");
                if (p.startsWith("data:") && p.contains("base64,")) {
                    byte[] data = Base64.decode(p.substring(p.indexOf("base64,") + 7), Base64.DEFAULT);
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                    image.setBitmap(bitmap);
                }
                images.put(image.getId(), image);
            }
        }
        return new LottieComposition(new Rect(0, 0, width, height), startFrame, endFrame, frameRate, images, json);
    }
}
