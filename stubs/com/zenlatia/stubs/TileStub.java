/*
 * Serves generated PNG tiles for valid z/x/y paths, coloured from a number derived from the
 * coordinates, and 404 for anything else.
 */
package com.zenlatia.stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import okhttp3.mockwebserver.MockResponse;
import okio.Buffer;

/**
 * Stand-in for the map tile server that TileDownloader fetches (api.tiles.mapbox.com/v4/<map>/z/x/y.png):
 * draws each 256x256 tile, its colour and grid from z/x/y, so that every tile differs. Also draws the
 * pictures served for static.hotelapp.example.
 */
class TileStub {
    private static final Pattern TILE = Pattern.compile("/v4/[^/]+/(\\d+)/(\\d+)/(\\d+)\\.png");

    MockResponse dispatch(StubServers.HttpCall r) {
        Matcher m = TILE.matcher(r.getRequestUrl().encodedPath());
        // Only the presence of access_token is checked, not its value.
        if (!m.matches() || r.getRequestUrl().queryParameter("access_token") == null) return new MockResponse().setResponseCode(404);
        int z = Integer.parseInt(m.group(1)), x = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
        if (z > 22 || x >= (1 << z) || y >= (1 << z)) return new MockResponse().setResponseCode(404);
        return png((z * 31 + x) * 31 + y, 256, 256);
    }

    static MockResponse png(int seed, int width, int height) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((seed & 0xff) / 255f, 0.25f, 0.95f));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.getHSBColor((seed & 0xff) / 255f, 0.5f, 0.6f));
        for (int i = 0; i < width; i += 32) g.drawLine(i, 0, i, height);
        for (int i = 0; i < height; i += 32) g.drawLine(0, i, width, i);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(out.toByteArray()));
    }
}
