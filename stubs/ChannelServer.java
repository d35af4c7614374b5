/*
 * Stand-in for the channel server, which can't be had here: a small working relay written from the
 * client's side of the protocol (Channel, Package, ReceiveThread), plus the update download.
 * Loopback only.  Run:  java stubs/ChannelServer.java [port] [httpPort] [updateFile]
 * (defaults 8990 and 8981).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class ChannelServer {
    static final String PART = "@n1b2z3h4c5g@";
    static final String UPDATE_NAME = "/TeamCallClient.apk";
    static final List<Client> clients = new ArrayList<>();

    static class Client {
        final Socket socket;
        final DataInputStream in;
        final DataOutputStream out;
        String name;
        String channel;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
        }

        synchronized void send(int type, byte[]... buffers) {
            try {
                out.writeByte(type);
                for (byte[] b : buffers) {
                    out.writeInt(b.length);
                    out.write(b);
                }
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8990;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8981;
        Path update = args.length > 2 ? Path.of(args[2]) : null;
        InetAddress loopback = InetAddress.getLoopbackAddress();

        HttpServer http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        http.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals(UPDATE_NAME)
                    && update != null && Files.isReadable(update);
            if (found) {
                byte[] body = Files.readAllBytes(update);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
            log("http " + exchange.getRequestURI() + (found ? " 200" : " 404"));
            exchange.close();
        });
        http.start();

        ServerSocket server = new ServerSocket(port, 50, loopback);
        log("channel server on " + port + ", update on " + httpPort);
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    static byte[] readBuffer(DataInputStream in) throws IOException {
        int len = in.readInt();
        if (len < 0) {
            throw new IOException("invalid buffer length: " + len);
        }
        byte[] buf = new byte[len];
        in.readFully(buf);
        return buf;
    }

    static String text(byte[] b) {
        return new String(b, StandardCharsets.UTF_8);
    }

    static List<Client> members(String channel) {
        List<Client> ret = new ArrayList<>();
        synchronized (clients) {
            for (Client c : clients) {
                if (channel == null || channel.equals(c.channel)) {
                    ret.add(c);
                }
            }
        }
        return ret;
    }

    /** Type 6 to every member of the channel: the channel as name, the online names joined by PART. */
    static void sendUsers(String channel) {
        List<Client> members = members(channel);
        List<String> names = new ArrayList<>();
        for (Client c : members) {
            names.add(c.name);
        }
        byte[] list = String.join(PART, names).getBytes(StandardCharsets.UTF_8);
        for (Client c : members) {
            c.send(6, channel.getBytes(StandardCharsets.UTF_8), list);
        }
    }

    static void serve(Socket socket) {
        Client client = null;
        try {
            client = new Client(socket);
            // login frame: name PART channel PART "1"
            String[] fields = text(readBuffer(client.in)).split(PART);
            client.name = fields[0];
            client.channel = fields.length > 1 ? fields[1] : "0";
            synchronized (clients) {
                clients.add(client);
            }
            log("login " + client.name + " channel " + client.channel);
            sendUsers(client.channel);

            while (true) {
                int type = client.in.readByte();
                if (type == 0) {
                    client.send(0);
                    continue;
                }
                if (type < 1 || type > 8 || type == 6 || type == 7) {
                    break;
                }
                byte[] sender = readBuffer(client.in);
                String peer = type == 8 ? text(readBuffer(client.in)) : null;
                byte[] data = readBuffer(client.in);
                log("type " + type + " from " + text(sender) + (peer != null ? " to " + peer : "")
                        + ", " + data.length + " bytes");
                if (type == 5) {
                    String old = client.channel;
                    client.channel = text(data).trim();
                    sendUsers(old);
                    sendUsers(client.channel);
                } else if (type == 8) {
                    for (Client c : members(null)) {
                        if (c.name.equals(peer)) {
                            c.send(8, sender, data);
                        }
                    }
                } else {
                    // text and pictures come back to the sender too; voice and video don't
                    for (Client c : members(client.channel)) {
                        if (c != client || type == 2 || type == 3) {
                            c.send(type, sender, data);
                        }
                    }
                }
            }
        } catch (IOException e) {
            // dropped connection
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
            }
            if (client != null && client.name != null) {
                synchronized (clients) {
                    clients.remove(client);
                }
                log("logout " + client.name);
                sendUsers(client.channel);
            }
        }
    }
}
