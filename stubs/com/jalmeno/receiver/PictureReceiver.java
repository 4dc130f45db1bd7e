package com.jalmeno.receiver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the program on the user's computer that receives the app's pictures (it can't be
 * had). It reads the app's header "$<CMD>=<PICTURE-SEND-V1>,<ID>=<id>,<PICTURE-LENGTH>=<n>,;",
 * answers "ONLINE", reads exactly n bytes and saves them as id.jpg in a folder.
 * Start: java -cp target/classes com.jalmeno.receiver.PictureReceiver PORT FOLDER
 */
public class PictureReceiver
{

    private static final Pattern HEADER = Pattern.compile("<ID>=<([^>]*)>,<PICTURE-LENGTH>=<(\\d+)>");

    public static void main(String[] args) throws IOException
    {
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Receiving pictures on port " + args[0]);
        while (true)
        {
            File saved = receive(server, new File(args[1]));
            System.out.println("Received " + saved + " (" + saved.length() + " bytes)");
        }
    }

    /**
     * Serves one connection of server and returns the saved picture.
     */
    public static File receive(ServerSocket server, File folder) throws IOException
    {
        try (Socket socket = server.accept())
        {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1 && b != ';')
            {
                header.write(b);
            }
            Matcher m = HEADER.matcher(header.toString("US-ASCII"));
            if (!m.find())
            {
                throw new IOException("Not a picture header: " + header);
            }
            OutputStream out = socket.getOutputStream();
            out.write("ONLINE\n".getBytes("US-ASCII"));
            out.flush();
            byte[] picture = new byte[Integer.parseInt(m.group(2))];
            in.readFully(picture);
            folder.mkdirs();
            File file = new File(folder, m.group(1) + ".jpg");
            try (FileOutputStream fos = new FileOutputStream(file))
            {
                fos.write(picture);
            }
            return file;
        }
    }
}
