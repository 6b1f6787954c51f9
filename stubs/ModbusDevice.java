// A stand-in for the device, not the device: a plain Modbus TCP server on port 502 holding the
// registers the applet uses, answering function 3 (read) and 16 (write multiple) only.
// Run: java stubs/ModbusDevice.java [REGISTER=VALUE ...] (the input data the device would get)
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

public class ModbusDevice implements AutoCloseable {
    /** 0..511 input area, 1024..1535 output area. */
    public final int[] registers = new int[1536];
    private final ServerSocket server = new ServerSocket(502);
    private final Thread acceptor = new Thread(this::acceptConnections);

    public ModbusDevice() throws IOException {
        acceptor.start();
    }

    public static void main(String[] args) throws IOException {
        ModbusDevice device = new ModbusDevice();
        for (String arg : args) {
            String[] pair = arg.split("=");
            device.registers[Integer.decode(pair[0])] = Integer.decode(pair[1]) & 0xffff;
        }
        System.out.println("device stand-in listening on port 502");
    }

    private void acceptConnections() {
        try {
            while (true) {
                Socket connection = server.accept();
                new Thread(() -> serve(connection)).start();
            }
        } catch (IOException closed) {
        }
    }

    private void serve(Socket connection) {
        try (connection) {
            DataInputStream in = new DataInputStream(connection.getInputStream());
            byte[] header = new byte[7];
            while (true) {
                in.readFully(header);
                byte[] request = new byte[ByteBuffer.wrap(header, 4, 2).getShort() - 1];
                in.readFully(request);
                byte[] reply = answer(ByteBuffer.wrap(request));
                ByteBuffer frame = ByteBuffer.allocate(7 + reply.length).put(header).put(reply);
                frame.putShort(4, (short) (reply.length + 1));
                connection.getOutputStream().write(frame.array());
            }
        } catch (IOException closed) {
        }
    }

    private synchronized byte[] answer(ByteBuffer request) {
        byte function = request.get();
        int address = request.getShort() & 0xffff, count = request.getShort() & 0xffff;
        if (function != 3 && function != 16) return new byte[] {(byte) (function | 0x80), 1};
        if (address + count > registers.length) return new byte[] {(byte) (function | 0x80), 2};
        if (function == 16) {
            request.get();
            for (int i = 0; i < count; i++) registers[address + i] = request.getShort() & 0xffff;
            return ByteBuffer.allocate(5).put(function).putShort((short) address).putShort((short) count).array();
        }
        ByteBuffer reply = ByteBuffer.allocate(2 + 2 * count).put(function).put((byte) (2 * count));
        for (int i = 0; i < count; i++) reply.putShort((short) registers[address + i]);
        return reply.array();
    }

    @Override
    public void close() throws Exception {
        server.close();
        acceptor.join(); // the port is free only once the accepting thread has left accept()
    }
}
