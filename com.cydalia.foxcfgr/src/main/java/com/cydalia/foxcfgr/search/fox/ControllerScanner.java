/*
 * Finds controllers on the local network by UDP broadcast and sends them configuration and control
 * commands. A scan sends a one-byte request to each broadcast address from getBroadcastAddresses,
 * listens for replies within a shared three-second budget, and parses each matching reply into a
 * ControllerData. That object keeps the broadcast address it was found on. writeToController,
 * setWriteprotect and runProgram later use that address to send their commands through sendData to
 * the same port. Each send or scan opens a fresh broadcast-enabled socket and closes it
 * afterwards.
 */
package com.cydalia.foxcfgr.search.fox;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ControllerScanner
{
    /**
     * A reply must start with "A", then six dot-separated decimal groups of one to three digits,
     * then a hex-only field, the literal "/foxcore/", and anything after it. Since matches() is
     * used, the whole decoded buffer must fit this shape.
     */
    private final static Pattern PATTERN = Pattern.compile("A[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}/([a-f0-9]*)/foxcore/(.*)");
    /**
     * Used both for scan requests and for every command. The value can be overridden with the
     * fox.scan.port system property.
     */
    private final static int SCAN_PORT = Integer.getInteger("fox.scan.port", 60308);
    /**
     * Total listening time in milliseconds for one scan, counted from its start across all
     * broadcast addresses together.
     */
    private final static int MAX_SCANTIME = 3000;

    public static void main(String args[])
    {
        ControllerScanner scanner = new ControllerScanner();
        List<ControllerData> devices = scanner.scanDevices();
        // scanDevices returns null when a socket cannot be opened, so both null and an empty list
        // mean nothing was found.
        if (devices == null || devices.isEmpty())
        {
            System.out.println("No controller found!");
        }
        else
        {
            for (ControllerData device : devices)
            {
                System.out.println("Found:" + device.getName() + ", IP:" + device.getCurIp());
            }
        }
    }

    /**
     * Runs a new blocking scan on each call, lasting up to MAX_SCANTIME, and returns a new list.
     */
    public List<ControllerData> getDevices()
    {
        return scanDevices();
    }

    private List<ControllerData> scanDevices()
    {
        List<ControllerData> result = new ArrayList<ControllerData>();
        // Taken once before the loop, so time spent on earlier broadcast addresses reduces the
        // time left for later ones.
        long startScanTime = System.currentTimeMillis();
        byte[] data = "X".getBytes();
        try
        {
            List<InetAddress> bAddresses = getBroadcastAddresses();

            for (InetAddress bcastAddr : bAddresses)
            {
                InetSocketAddress isa = new InetSocketAddress(bcastAddr, SCAN_PORT);

                DatagramPacket request = new DatagramPacket(data, 0, data.length, isa);

                // If any socket cannot be created, the whole scan returns null and any devices
                // already collected are dropped.
                DatagramSocket socket = getDatagramSocket();
                if (socket == null)
                {
                    System.out.println("Can not send Broadcast scan with broadcastAddress:" + bcastAddr);
                    return null;
                }
                System.out.println("scan with broadcast:" + bcastAddr);
                try
                {
                socket.send(request);
                // This pause gives replies time to arrive. It also counts against the scan budget,
                // because getMaxSoTimeout is computed after it.
                Thread.sleep(300);

                int max_scantime = getMaxSoTimeout(startScanTime);
                while (max_scantime > 0)
                {
                    byte[] inbuf = new byte[1024];
                    DatagramPacket packet = new DatagramPacket(inbuf, inbuf.length);

                    // Each receive waits at most one second, and the remaining budget is
                    // recomputed after every packet.
                    if (max_scantime > 1000)
                    {
                        max_scantime = 1000;
                    }
                    socket.setSoTimeout(max_scantime);
                    try
                    {
                        socket.receive(packet);
                    }
                    catch (SocketTimeoutException ste)
                    {
                        // No reply within the timeout ends listening on this address and moves on
                        // to the next broadcast address.
                        break;
                    }
                    // Reply: A<mac>/<version>/foxcore/<x>/<name>/<ip1>/<mask1>/<gw1>/<dns1>/<dns2>/<dns3>/<ip2>/<mask2>/<gw2>/
                    String packetData = new String(packet.getData());
                    System.out.println("received:" + packetData);
                    try
                    {
                        Matcher matcher = PATTERN.matcher(packetData);
                        if (matcher.matches())
                        {
                            ControllerData dev = new ControllerData();
                            // The current IP comes from the sender of the UDP packet, not from the
                            // reply text.
                            dev.setCurIp(((InetSocketAddress) packet.getSocketAddress()).getAddress().getHostAddress());

                            String[] split = packetData.split("/");
                            // Splitting on "/" gives: index 0 "A" plus MAC, index 1 version, index
                            // 2 "foxcore", index 3 an unnamed field, index 4 name, and indexes 5
                            // to 13 the two address sets and three DNS entries. A shorter reply
                            // still gets added, but only with its IP set.
                            if (split != null && split.length >= 14)
                            {
                                dev.setMac(split[0].substring(1));
                                int major = 0;
                                try
                                {
                                    // The version text holds the major number in its first two
                                    // digits and the minor number in the next two. For example,
                                    // "0123" gives major 1 and minor 23. A non-numeric part stays
                                    // 0.
                                    major = Integer.parseInt(split[1].substring(0, 2));
                                }
                                catch (NumberFormatException e)
                                {
                                }
                                int minor = 0;
                                try
                                {
                                    minor = Integer.parseInt(split[1].substring(2, Math.min(4, split[1].length())));
                                }
                                catch (NumberFormatException e)
                                {
                                }

                                // Packs the major number into the high byte. For "0123" this gives
                                // (1 << 8) | 23 = 279.
                                dev.setVersion((major << 8) | minor);
                                dev.setName(split[4]);
                                dev.setIp1(split[5]);
                                dev.setMask1(split[6]);
                                dev.setGw1(split[7]);
                                dev.setDns1(split[8]);
                                dev.setDns2(split[9]);
                                dev.setDns3(split[10]);
                                dev.setIp2(split[11]);
                                dev.setMask2(split[12]);
                                dev.setGw2(split[13]);
                                // Later commands to this device are broadcast on this address.
                                dev.setBcastAddr(bcastAddr);
                            }
                            // A controller can answer on several interfaces or more than once.
                            // Replies are matched by getMacHex, so only the first one for each MAC
                            // is kept.
                            boolean foundAlready = false;
                            for (ControllerData cd : result)
                            {
                                if (cd.getMacHex().equals(dev.getMacHex()))
                                {
                                    foundAlready = true;
                                    break;
                                }
                            }
                            if (!foundAlready)
                            {
                                result.add(dev);
                            }
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    // Once the three-second budget is used up, the value is zero or negative and
                    // the loop stops.
                    max_scantime = getMaxSoTimeout(startScanTime);
                }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    // Runs whether sending or receiving worked or failed, so each broadcast
                    // address uses and releases its own socket.
                    socket.close();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns the milliseconds left in the scan budget. With 2300 ms elapsed this gives 3000 -
     * 2300 = 700; after 3000 ms it becomes negative.
     */
    private int getMaxSoTimeout(long startScanTime)
    {
        return (int) (MAX_SCANTIME - (System.currentTimeMillis() - startScanTime));
    }

    public void writeToController(ControllerData cData, boolean writePermanent)
    {
        // 'W' writes the controller data permanently, 'S' sets it temporarily
        StringBuffer sb = new StringBuffer();
        sb.append(writePermanent ? "W" : "S");
        sb.append(cData.getMac());
        // After the MAC comes a fixed "/0000/" field, then the nine address fields in the same
        // order as in a scan reply, each ending with "/".
        sb.append("/0000/");
        sb.append(cData.getIp1());
        sb.append("/");
        sb.append(cData.getMask1());
        sb.append("/");
        sb.append(cData.getGw1());
        sb.append("/");
        sb.append(cData.getDns1());
        sb.append("/");
        sb.append(cData.getDns2());
        sb.append("/");
        sb.append(cData.getDns3());
        sb.append("/");
        sb.append(cData.getIp2());
        sb.append("/");
        sb.append(cData.getMask2());
        sb.append("/");
        sb.append(cData.getGw2());
        sb.append("/");

        byte[] data = sb.toString().getBytes();
        // The command goes out as a broadcast on the address where the device was found, not
        // straight to its current IP. This lets a device whose IP is wrong for the subnet still
        // receive it.
        sendData(data, cData.getBcastAddr());
    }

    public void setWriteprotect(ControllerData cData)
    {
        // Command: P<mac>/
        StringBuffer sb = new StringBuffer();
        sb.append("P");
        sb.append(cData.getMac());
        sb.append("/");

        byte[] data = sb.toString().getBytes();
        sendData(data, cData.getBcastAddr());
    }

    public void runProgram(ControllerData cData, String prg)
    {
        // Command: R<mac>/<program>/
        StringBuffer sb = new StringBuffer();
        sb.append("R");
        sb.append(cData.getMac());
        sb.append("/");
        sb.append(prg);
        sb.append("/");

        byte[] data = sb.toString().getBytes();
        sendData(data, cData.getBcastAddr());
    }
    
    
    /**
     * Sends one datagram without waiting for a reply. A socket that cannot be created means
     * nothing is sent, and any send error is only printed, so callers cannot tell whether delivery
     * worked.
     */
    private void sendData(byte[]data, InetAddress bcastAddr)
    {
        try
        {
            InetSocketAddress isa = new InetSocketAddress(bcastAddr, SCAN_PORT);

            DatagramPacket request = new DatagramPacket(data, 0, data.length, isa);

            DatagramSocket socket = getDatagramSocket();
            if (socket != null)
            {
                try
                {
                    socket.send(request);
                }
                finally
                {
                    socket.close();
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Binds to an ephemeral local port with broadcast enabled. Returns null instead of throwing,
     * so each caller must check.
     */
    private DatagramSocket getDatagramSocket()
    {
        try
        {
            DatagramSocket socket = new DatagramSocket();
            socket.setBroadcast(true);
            return socket;
        }
        catch (SocketException e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The fox.scan.address system property, when set, replaces interface discovery completely.
     * Otherwise every distinct broadcast address of the host's interfaces is collected, in the
     * order the interfaces are listed.
     */
    public static List<InetAddress> getBroadcastAddresses()
    {
        List<InetAddress> addresses = new LinkedList<InetAddress>();
        try
        {
            // Set, it is the only address probed (e.g. 127.0.0.1 for a local stand-in).
            if (System.getProperty("fox.scan.address") != null)
            {
                addresses.add(InetAddress.getByName(System.getProperty("fox.scan.address")));
                return addresses;
            }
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();

            while (networkInterfaces.hasMoreElements())
            {
                NetworkInterface iface = networkInterfaces.nextElement();

                List<InterfaceAddress> ifaceAddresses = iface.getInterfaceAddresses();

                for (InterfaceAddress intAddr : ifaceAddresses)
                {
                    // Addresses without a broadcast address, such as IPv6 ones, are skipped, and
                    // so are interfaces whose name starts with "ham".
                    if (intAddr.getBroadcast() == null || iface.getName().startsWith("ham"))
                    {
                        continue;
                    }
                    // Several interfaces can share a broadcast address, so duplicates are filtered
                    // to avoid scanning the same subnet twice.
                    boolean containsAlready = false;
                    for (InetAddress chkAddr : addresses)
                    {
                        if (chkAddr.equals(intAddr.getBroadcast()))
                        {
                            containsAlready = true;
                            break;
                        }
                    }
                    if (!containsAlready)
                    {
                        addresses.add(intAddr.getBroadcast());
                    }
                    System.out.println("intAddr:" + intAddr + ", broadcast=" + intAddr.getBroadcast() + " iface=" + iface.getName());
                }

            }
            return addresses;
        }
        catch (Exception e)
        {
            // Any failure, including an unresolvable override address, returns whatever was
            // gathered so far, which may be an empty list.
            return addresses;
        }
    }
}
