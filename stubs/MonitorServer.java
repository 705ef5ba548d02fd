// Stand-in for a monitor server that ponyMonitor queries: the real ones can't be had here.
// Run as: java stubs/MonitorServer.java PORT STATUSFILE
// It listens on loopback at PORT and reads each connection's 8-byte request. A request that begins
// with cc dd gets the 8-byte header that MainService reads (cc dd, the body's length big-endian in
// bytes 2-3, four more bytes) and the body: the text of STATUSFILE, read afresh for each request so
// that an edit shows at the next query. Any other request is closed with no reply.
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MonitorServer {
    public static void main(String[] args) throws IOException {
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            while (true) {
                try (Socket socket = server.accept()) {
                    InputStream in = socket.getInputStream();
                    byte[] request = in.readNBytes(8);
                    if (request.length == 8 && request[0] == (byte) 0xcc && request[1] == (byte) 0xdd) {
                        byte[] body = Files.readAllBytes(Paths.get(args[1]));
                        byte[] reply = new byte[8 + body.length];
                        reply[0] = (byte) 0xcc;
                        reply[1] = (byte) 0xdd;
                        reply[2] = (byte) (body.length >> 8);
                        reply[3] = (byte) body.length;
                        System.arraycopy(body, 0, reply, 8, body.length);
                        socket.getOutputStream().write(reply);
                    }
                } catch (IOException e) {
                    System.err.println("MonitorServer: " + e);
                }
            }
        }
    }
}
