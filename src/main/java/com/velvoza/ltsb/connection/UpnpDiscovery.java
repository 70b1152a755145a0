/*
 * Finds servers on the local network with SSDP and reports each one through DeviceListener
 * callbacks. start opens a multicast socket and holds a Wi-Fi multicast lock. It then starts two
 * threads that share a queue: the receiver takes the location URL from matching responses, and the
 * parser downloads each URL's XML description and builds a ServerInfo from it. A Handler meanwhile
 * re-sends the search up to three times. stop undoes all of this and can be followed by another
 * start.
 */
package com.velvoza.ltsb.connection;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.velvoza.ltsb.LogHelper;
import com.velvoza.ltsb.ServerInfo;

import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class UpnpDiscovery
{
    /**
     * Called once for each device description that passes the checks in the parser thread, and on
     * that thread rather than the caller's.
     */
    public interface DeviceListener
    {
        void onDeviceFound(ServerInfo server);
    }

    private static final String LOG_TAG = "com.velvoza.ltsb.d.l";

    static String getTag()
    {
        return LOG_TAG;
    }

    private WifiManager.MulticastLock multicastLock;
    /**
     * Volatile because the parser thread writes it while other threads read it through isFinished.
     */
    private volatile boolean finished;
    private int searchAttempts = 0;
    /**
     * The no-argument constructor binds the Handler to the Looper of the thread that creates this
     * object. That thread must therefore have a Looper, and the repeated searches run on it.
     */
    private Handler handler = new Handler();
    /**
     * Holds every location URL seen since the last start, so that answers to all three searches
     * queue each URL only once.
     */
    private Set<String> foundLocations = new HashSet<String>();
    private Queue<String> pendingLocations = new LinkedBlockingQueue<String>();
    private MulticastSocket socket;
    private InetAddress group;
    private int groupPort = 1900;
    private Thread receiverThread;
    private Thread parserThread;
    private Set<DeviceListener> listeners = new HashSet<DeviceListener>();
    private DocumentBuilder documentBuilder = null;

    protected DocumentBuilderFactory documentBuilderFactory = null;

    public UpnpDiscovery()
    {
        documentBuilderFactory = DocumentBuilderFactory.newInstance();

        try
        {
            documentBuilder = documentBuilderFactory.newDocumentBuilder();

            // Device descriptions come from the network: never resolve external entities
            documentBuilder.setEntityResolver(new EntityResolver()
            {
                @Override
                public InputSource resolveEntity(String publicId, String systemId)
                {
                    // With an empty source, any DTD or external entity reference is read as empty
                    // text instead of being fetched.
                    return new InputSource(new StringReader(""));
                }
            });
        }
        catch (ParserConfigurationException e)
        {
            LogHelper.logError(LOG_TAG, "Exception while creating docbuilder!", e);
        }
    }

    public boolean start(final Context applicationContext)
    {
        // Both sets are cleared first, so devices found in an earlier run are reported again.
        this.foundLocations.clear();
        this.pendingLocations.clear();

        this.finished = false;

        try
        {
            // The local port is 1900, so unicast replies to the search and multicast traffic on
            // the group both arrive on this one socket.
            socket = new MulticastSocket(1900);

            // "host:port" the searches go to; a run on one machine points it at a local responder.
            String[] ssdpAddress = System.getProperty("ltsb.ssdp.address", "239.255.255.250:1900").split(":");
            // The value must have the form host:port. A missing or non-numeric port throws a
            // runtime exception out of start, because only IOException is caught here.
            group = InetAddress.getByName(ssdpAddress[0]);
            groupPort = Integer.parseInt(ssdpAddress[1]);
            // A unicast target, such as a responder on the same machine, is used as it is, without
            // joining a group.
            if (group.isMulticastAddress())
                socket.joinGroup(group);
            // A 10-second receive timeout throws SocketTimeoutException, which is an IOException,
            // so the receiver loop ends after that long without any packet.
            socket.setSoTimeout(10000);
            socket.setTimeToLive(255);

        } catch (IOException e)
        {
            e.printStackTrace();

            return false;
        }

        // Android Wi-Fi may filter out multicast packets unless a MulticastLock is held. The lock
        // is released in stop.
        WifiManager wm = (WifiManager) applicationContext.getSystemService(Context.WIFI_SERVICE);
        if (wm != null)
        {
            multicastLock = wm.createMulticastLock("WifiDevices");
            multicastLock.acquire();
        }

        receiverThread = new Thread("UPnP Receiver Thread")
        {
            @Override
            public void run()
            {
                // Datagrams longer than 1024 bytes are cut to this size; getLength then reports
                // only the part that was kept.
                byte[] received = new byte[1024];
                DatagramPacket packet = new DatagramPacket(received, received.length);

                while (!isInterrupted())
                {
                    try
                    {
                        // A blocked receive does not react to interrupt. It ends when stop closes
                        // the socket and receive throws.
                        if (socket == null) return;
                        socket.receive(packet);

                        String s = new String(received, 0, packet.getLength());

                        final String LOCATION = "location:";

                        // Only responses that contain this fixed uuid prefix are used; all other
                        // SSDP traffic is ignored.
                        if (s.contains("uuid:9c61b882-c240-424b-ad49-96b46e3b54f9-"))
                        {
                            // The header name is matched on a lowercased copy, so any letter case
                            // works. idx > 0 holds for any header that follows the start line.
                            int idx = s.toLowerCase().indexOf(LOCATION);

                            if (idx > 0)
                            {
                                int startIdx = idx + LOCATION.length();

                                int endIdx = s.indexOf((char) 13, startIdx);

                                if (endIdx < 0) endIdx = s.indexOf((char) 10, startIdx);

                                if (endIdx > 0)
                                {
                                    String loc = s.substring(startIdx, endIdx);
                                    queueLocation(loc);
                                }

                            }
                        }
                    }
                    catch (IOException e)
                    {
                        // Any IOException ends the thread, including the timeout and the close
                        // done by stop. Responses that arrive after that are not read.
                        e.printStackTrace();
                        break;
                    }
                }
            }
        };

        receiverThread.start();

        parserThread = new Thread("UPnP Parser Thread")
        {
            @Override
            public void run()
            {
                // The loop runs while URLs are waiting or less than 10 s have passed. A URL queued
                // at 9.9 s is therefore still parsed, even if parsing runs past the limit.
                long startTime = System.currentTimeMillis();

                while (!isInterrupted()
                        && (!pendingLocations.isEmpty() || (System.currentTimeMillis() - startTime) < 10000))
                {
                    boolean hasWork = !pendingLocations.isEmpty();

                    if (hasWork)
                    {
                        try
                        {
                            String url = pendingLocations.remove();
                            // parse(String) treats the text as a URI and downloads the
                            // description, blocking this thread until it has been read or fails.
                            Document doc = documentBuilder.parse(url);

                            if (doc != null)
                            {
                                Element root = doc.getDocumentElement();

                                String presentationUrl = getChildText(root, "presentationURL");
                                // getChildText returns "" for a missing tag and never null. The
                                // UDN is lowercased before the prefix is removed, so the prefix is
                                // stripped whatever its original case.
                                String uuid = getChildText(root, "UDN").toLowerCase();
                                uuid = uuid.replace("uuid:9c61b882-c240-424b-ad49-96b46e3b54f9-", "");

                                LogHelper.logDebug(LOG_TAG, "--> " + uuid);

                                String friendlyName = getChildText(root, "friendlyName");
                                friendlyName = friendlyName.replace("Milestone Mobile Server - ", "");
                                String modelDescription = getChildText(root, "modelDescription");

                                // The device is skipped if the presentation URL is missing, the
                                // friendly name is missing, or the UDN holds only the prefix.
                                // modelDescription may be empty.
                                if (!presentationUrl.equals("") && !uuid.equals("") && !friendlyName.equals(""))
                                {
                                    List<String> addresses = new ArrayList<String>();
                                    addresses.add(presentationUrl);

                                    ServerInfo server = new ServerInfo(uuid, friendlyName, modelDescription, addresses);
                                    notifyListeners(server);
                                }
                            }
                        }
                        catch (SAXException e)
                        {
                            // A malformed or unreachable description is logged and skipped, and
                            // the loop goes on to the next URL.
                            e.printStackTrace();
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                        }

                    }
                    else
                    {
                        try
                        {
                            // When idle, the loop polls every 100 ms. An interrupt from stop ends
                            // the sleep and the loop at once.
                            sleep(100);
                        }
                        catch (InterruptedException e)
                        {
                            break;
                        }
                    }
                }

                // Set when the loop ends, whether by the time limit or by an interrupt.
                finished = true;
            }

            private void notifyListeners(ServerInfo server)
            {
                for (Iterator<DeviceListener> i = listeners.iterator(); i.hasNext(); )
                {
                    DeviceListener dl = i.next();

                    dl.onDeviceFound(server);
                }
            }
        };

        parserThread.start();

        // Resetting the counter lets a new run send its three searches again after an earlier run
        // or a stop.
        searchAttempts = 0;
        sendSearch();

        return true;
    }

    public void stop()
    {
        LogHelper.logDebug(LOG_TAG, "Stopping discovery...");

        // Setting the counter to the limit means a search already posted to the handler counts up
        // to 4 and sends nothing, which ends the chain.
        searchAttempts = 3;
        pendingLocations.clear();
        foundLocations.clear();
        finished = true;

        if (multicastLock != null)
        {
            multicastLock.release();
            multicastLock = null;
        }

        if (receiverThread != null)
        {
            receiverThread.interrupt();
            receiverThread = null;
        }

        if (parserThread != null)
        {
            parserThread.interrupt();
            parserThread = null;
        }

        if (socket != null)
        {
            try
            {
                if (group.isMulticastAddress())
                    socket.leaveGroup(group);
                socket.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            socket = null;
        }
    }

    private void sendSearch()
    {
        // The counter goes 1, 2, 3, so searches go out at about 0, 3 and 6 s. The fourth call sees
        // 4 and neither sends nor posts again.
        searchAttempts++;

        if (searchAttempts <= 3)
        {
            LogHelper.logDebug(LOG_TAG, "Sending UPnP search message...");

            try
            {
                // This is an SSDP discovery request. MX 3 lets responders wait up to 3 seconds
                // before replying, and ST asks only basic devices to answer.
                String bufferString = "" +
                        "M-SEARCH * HTTP/1.1\r\n" +
                        "HOST: 239.255.255.250:1900\r\n" +
                        "MAN: \"ssdp:discover\"\r\n" +
                        "MX: 3\r\n" +
                        "ST: urn:schemas-upnp-org:device:Basic:1\r\n" +
                        "USER-AGENT: Android UPnP/1.0 VelvoZa\r\n" +
                        "";

                byte[] buffer = bufferString.getBytes();
                // The packet goes to the configured group and port, while the HOST line above
                // always names the standard multicast address.
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length, group, groupPort);
                socket.send(packet);

            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            final long TIME_DELTA = 3000;

            handler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    sendSearch();
                }
            }, TIME_DELTA);

        }
    }

    /**
     * Returns: true if we've already finished to enumerate devices
     */
    public boolean isFinished()
    {
        return finished;
    }

    /**
     * Provide a DeviceListener that will be notified each time after a device corresponding to our server definition is found
     */
    public void addListener(DeviceListener dl)
    {
        // Listeners are kept in a HashSet, so a listener added twice is still called only once per
        // device, in no fixed order.
        listeners.add(dl);
    }

    private void queueLocation(String url)
    {
        // Within one run, each URL is parsed at most once, until start or stop clears the set.
        if (!foundLocations.contains(url))
        {
            LogHelper.logDebug(LOG_TAG, "Found location url: " + url);
            foundLocations.add(url);
            pendingLocations.add(url);
        }
    }

    /**
     * getElementsByTagName searches all descendants, so the first matching element anywhere below
     * the root is used. If there is none, the result is "".
     */
    private static String getChildText(final Element element, String tag)
    {
        String res = "";
        final Node e = element.getElementsByTagName(tag).item(0);
        res = getNodeText(e);

        return res;
    }

    /**
     * Only the first text child is returned. Text split by comments or entity nodes gives just its
     * first piece, and an element without text gives "".
     */
    private static final String getNodeText(final Node node)
    {
        String res = "";

        if (node != null)
        {
            if (node.hasChildNodes())
            {
                Node child = node.getFirstChild();
                while (child != null)
                {
                    if (child.getNodeType() == Node.TEXT_NODE)
                    {
                        res = child.getNodeValue();
                        break;
                    }
                    child = child.getNextSibling();
                }
            }
        }

        return res;
    }
}
