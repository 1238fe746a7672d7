/*
 * Stand-in for the image generation service that generate_image calls (the real one can't be
 * reached here). It answers GET <base>/prompt/<urlenc prompt>?width=&height=&seed=&model=&nologo=
 * with a JPEG of exactly the asked size, drawn with java.awt from the prompt and the seed (a
 * gradient in colours taken from the prompt, circles placed by the seed). Missing or bad sizes
 * give 400. Point the app at it with AgentStore.Cfg.imageApi = "http://127.0.0.1:<port>/prompt/".
 * Start: java -cp <classes>:<nanohttpd.jar> stubs.ImageServer [port]   (default port 8790)
 */
package stubs;

import fi.iki.elonen.NanoHTTPD;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

import javax.imageio.ImageIO;

public class ImageServer extends NanoHTTPD {

    public ImageServer(int port) {
        super("127.0.0.1", port);
    }

    /** The address to put into AgentStore.Cfg.imageApi. */
    public String base() {
        return "http://127.0.0.1:" + getListeningPort() + "/prompt/";
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        if (uri == null || !uri.startsWith("/prompt/") || uri.length() <= "/prompt/".length()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, "text/plain", "not found");
        }
        String prompt = uri.substring("/prompt/".length()); // NanoHTTPD has already url-decoded it
        int w, h, seed;
        try {
            w = Integer.parseInt(session.getParms().get("width"));
            h = Integer.parseInt(session.getParms().get("height"));
            String s = session.getParms().get("seed");
            seed = s == null ? 0 : Integer.parseInt(s);
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "width/height/seed must be numbers");
        }
        if (w < 1 || h < 1 || w > 4096 || h > 4096) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "bad size");
        }
        try {
            byte[] jpg = draw(prompt, w, h, seed);
            return newFixedLengthResponse(Response.Status.OK, "image/jpeg", new ByteArrayInputStream(jpg), jpg.length);
        } catch (Exception e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, "text/plain", "draw failed: " + e);
        }
    }

    static byte[] draw(String prompt, int w, int h, int seed) throws Exception {
        int ph = prompt.hashCode();
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, new Color(ph & 0xFFFFFF), w, h, new Color((ph >>> 8) ^ 0x5A5A5A)));
        g.fillRect(0, 0, w, h);
        Random r = new Random(seed * 31L + ph);
        for (int i = 0; i < 3 + prompt.length() % 8; i++) {
            g.setColor(new Color(r.nextInt(0xFFFFFF)));
            int d = 8 + r.nextInt(Math.max(1, Math.min(w, h) / 2));
            g.fillOval(r.nextInt(w), r.nextInt(h), d, d);
        }
        g.dispose();
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", bo);
        return bo.toByteArray();
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        ImageServer s = new ImageServer(args.length > 0 ? Integer.parseInt(args[0]) : 8790);
        s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, false);
        System.out.println("image service stand-in: " + s.base());
        Thread.currentThread().join();
    }
}
