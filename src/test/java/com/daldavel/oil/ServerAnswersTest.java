package com.daldavel.oil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.daldavel.oil.View.CarListFragment;
import com.daldavel.oil.util.APOHttpRequest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

/**
 * First use, renaming a car and settings when the server refuses, or answers after the screen
 * stopped or went, and the requests they rest on: a server of this test's own stands in for the
 * stand-in.
 */
public class ServerAnswersTest extends AppTest {
    private final CountDownLatch gate = new CountDownLatch(1);
    /** The last request's content type and body. */
    private final String[] request = new String[2];
    private HttpServer server;
    private String standIn;

    /** From now on the app's requests reach this test's server, which answers each with this text once the gate opens. */
    private void answerWith(final String answer) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            request[0] = exchange.getRequestHeaders().getFirst("Content-Type");
            request[1] = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            try {
                gate.await();
            } catch (InterruptedException e) {
                return;
            }
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        standIn = System.getProperty("http.proxyPort");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void backToTheStandIn() {
        gate.countDown();
        if (server != null) {
            System.setProperty("http.proxyPort", standIn);
            server.stop(0);
        }
    }

    /** Opens the gate, waits until no request of the app is on its way, then lets the main thread take the answers. */
    private void answer() throws Exception {
        gate.countDown();
        waitUntil(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().endsWith("threadStartRequest")));
        idle();
    }

    private void downloadOnFirstUse() {
        start();
        type(R.id.editText1, user);
        click(R.id.buttonDownloadAlldata);
    }

    @Test
    public void firstUseGoesOnWhenTheAnswerComesWhileStopped() throws Exception {
        answerWith("{\"code\":0,\"cars\":[{\"carNumber\":\"京B00001\"}]}");
        downloadOnFirstUse();
        controller.pause().stop();
        answer();
        controller.restart().resume();
        idle();
        assertTrue(screen() instanceof CarListFragment);
        assertEquals(1, list().getCount());
    }

    @Test
    public void firstUseAnsweredAfterARotationKeepsTheCars() throws Exception {
        answerWith("{\"code\":0,\"cars\":[{\"carNumber\":\"京B00001\"}]}");
        downloadOnFirstUse();
        activity = controller.recreate().get();
        answer();
        assertEquals(1, store().getCarList().size());
    }

    @Test
    public void firstUseShowsARefusedDownloadAndGoesOn() throws Exception {
        answerWith("{\"code\":-1,\"msg\":\"用户不存在\"}");
        downloadOnFirstUse();
        answer();
        assertEquals("用户不存在", dialogMessage());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertTrue(screen() instanceof CarListFragment);
    }

    @Test
    public void leavingSettingsBeforeTheDownloadEndsKeepsTheCars() throws Exception {
        answerWith("{\"code\":0,\"cars\":[{\"carNumber\":\"京B00001\"}]}");
        store().setUser(user);
        start();
        click(R.id.btn_left);
        type(R.id.etEmail, "other." + user);
        click(R.id.btn_right);
        ShadowDialog.getLatestDialog().cancel();
        back();
        answer();
        assertTrue(screen() instanceof CarListFragment);
        assertEquals(1, store().getCarList().size());
    }

    @Test
    public void aRenameAnsweredWhileStoppedClosesTheScreenOnReturn() throws Exception {
        answerWith("{\"code\":0}");
        store().setUser(user);
        car("京B00001");
        start();
        longPress(0, 0);
        type(R.id.txtCarNum, "京B00009");
        click(R.id.btn_right);
        controller.pause().stop();
        answer();
        controller.restart().resume();
        idle();
        assertTrue(screen() instanceof CarListFragment);
        assertTrue(row(0).contains("车牌号: 京B00009"));
    }

    @Test
    public void aPostedFileArrivesByteForByte() throws Exception {
        answerWith("{}");
        File file = File.createTempFile("photo", ".jpg");
        byte[] photo = { (byte) 0xff, (byte) 0xd8, 0, (byte) 0x80, 'a' };
        Files.write(file.toPath(), photo);
        APOHttpRequest post = new APOHttpRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        post.addPostFile("photo", file.getPath());
        post.startRequest();
        answer();
        String boundary = request[0].substring(request[0].indexOf("boundary=") + 9);
        assertTrue(request[1].contains("\r\n\r\n" + new String(photo, StandardCharsets.ISO_8859_1) + "\r\n--" + boundary));
    }
}
