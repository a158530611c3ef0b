/*
 * Runs as a thread that prepares the session's connection. If the session has no ticket and a
 * domain is configured, it first requests one over HTTP. It then looks for gateway URLs, taking
 * stored RMS URLs first, then JAD properties, then lines fetched from the entry server, and passes
 * each to the session before starting the entry request. Stored URLs are cleared after being read,
 * so each stored list is used by one run only. Failures are reported through the session's
 * callbacks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

public final class GatewayLookup
extends Thread
{
    /**
     * URL of the entry server.
     */
    private String entryUrl;

    /**
     * Receives the server URLs and the status and result callbacks.
     */
    private SessionController session;

    /**
     * Store a set of gateway URL:s in RMS.
     */
    public static void storeUrls(String[] gwurls)
    {
        RecordStore rstore = null;
        try {
            rstore = RecordStore.openRecordStore("EntranceRecord", true);

            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(bo);
            // Record layout: an int count followed by that many UTF strings, the format run reads
            // back.
            o.writeInt(gwurls.length);
            for (int i = 0; i < gwurls.length; i++) {
                o.writeUTF(gwurls[i]);
            }
            byte[] buf = bo.toByteArray();

            // The first record added to an empty store gets id 1, so later calls overwrite that
            // same record.
            if (rstore.getNumRecords() == 0) {
                rstore.addRecord(buf, 0, buf.length);
            } else {
                rstore.setRecord(1, buf, 0, buf.length);
            }
            rstore.closeRecordStore();
        } catch (Throwable t) {
            // Any failure, including a RecordStoreException, closes the store and reaches the
            // caller unchecked; run catches it when clearing the record.
            if (rstore != null) try { rstore.closeRecordStore(); } catch (Throwable e) {}
            // Callers need no throws clause but still receive the original exception.
            throw sneakyThrow(t);
        }
    }

    public GatewayLookup(String entryUrl, SessionController sessionController)
    {
        this.entryUrl = entryUrl;
        session = sessionController;
    }

    public final void run()
    {
        if (session.getTicket() == null) {
            String domain = SessionController.getProperty("Reactor-Domain");
            // Without a domain no ticket can be requested, and the lookup continues without one.
            if (domain == null) {
                Log.print("No ticket and no domain specified, cannot request new ticket, trying to connect anonymously");
            } else {
                session.showRegistering();
                IntStringPacket ticket;
                try {
                    // IOException, and NumberFormatException from a non-numeric ticket id, both
                    // end in onEntryFailed.
                    ticket = requestTicket(domain, session.phoneNumber);
                } catch (Exception e) {
                    Log.print("Could not do ticket request: " + e + " " + e.getMessage());
                    session.onEntryFailed();
                    return;
                }
                // Null means the response lacked the two expected lines.
                if (ticket == null) {
                    session.showRegistrationResult();
                    return;
                }
                session.onTicketReceived(ticket);
            }
        }

        String[] gwurls = null;
        try {
            // Opened without creating it, so a missing store throws and is ignored, leaving gwurls
            // null.
            RecordStore rstore = RecordStore.openRecordStore("EntranceRecord", false);
            byte[] buf = rstore.getRecord(1);
            if (buf.length > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(buf));
                int numgw = in.readInt();
                // At most 20 stored URLs are read; any beyond that are left unread.
                if (numgw > 20) {
                    numgw = 20;
                }
                gwurls = new String[numgw];
                for (int i = 0; i < numgw; i++) {
                    gwurls[i] = in.readUTF();
                }
                Log.print("Got " + gwurls.length + " gateway URL:s from RMS");
            }

            rstore.closeRecordStore();
        } catch (Throwable ignore) {}

        try {
            // Clears the record so the stored URLs are used by this run only. The cleared record
            // still holds a zero count, so the next run reads an empty, non-null array.
            storeUrls(new String[0]);
        } catch (Throwable t) {
            Log.printError("Could not clean Gateway URL:s from RMS", t);
            // If clearing fails, the loaded URLs are dropped and the JAD properties are used
            // instead.
            gwurls = null;
        }

        if (gwurls == null) {
            gwurls = readJadUrls();
            Log.print("Got " + gwurls.length + " gateway URL:s from JAD-file");
        }

        // An empty array from RMS skips the JAD read above and leads to the entry server request.
        if (gwurls != null && gwurls.length > 0) {
            // Known gateway url:s make the entry request unnecessary
            Log.print("Using predefined gateway URL:s, not performing entry-request");
            session.showConfiguring();
            for (int i = 0; i < gwurls.length; i++) {
                session.addServer(gwurls[i]);
            }
            session.sendEntryRequest();
            return;
        }

        if ( requestEntry() ) {
            // Returns URLs here only when an empty RMS list skipped the earlier JAD read;
            // otherwise it is empty.
            String[] jadUrls = readJadUrls();
            for (int i = 0; i < jadUrls.length; i++) {
                session.addServer(jadUrls[i]);
            }
            session.sendEntryRequest();
        } else {
            session.onEntryFailed();
        }
    }

    /**
     * Counts the non-empty properties Reactor-GW-0 to Reactor-GW-2, then fills an array of exactly
     * that size in the same order.
     */
    private static String[] readJadUrls()
    {
        int n = 0;
        for (int i = 0; i < 3; i++) {
            String p = SessionController.getProperty("Reactor-GW-" + i);
            if (p != null && p.length() > 0) {
                n++;
            }
        }
        String[] urls = new String[n];
        int j = 0;
        for (int i = 0; i < 3; i++) {
            String p = SessionController.getProperty("Reactor-GW-" + i);
            if (p != null && p.length() > 0) {
                urls[j] = p;
                j++;
            }
        }
        return urls;
    }

    private void addUrl(String url)
    {
        // Only these four schemes are passed to the session; other lines are logged and dropped.
        if (!url.startsWith("http://") &&
            !url.startsWith("https://") &&
            !url.startsWith("socket://") &&
            !url.startsWith("ssl://"))
        {
            Log.print("Invalid URL: " + url);
        } else {
            session.addServer(url);
        }
    }

    /**
     * Fetches the entry URL and hands each non-empty response line to addUrl; returns false on any
     * failure.
     */
    private boolean requestEntry()
    {
        HttpConnection connection = null;
        InputStream in = null;

        String url = entryUrl;
        try {
            Log.print("Connecting entry server");

            session.showConfiguring();

            connection = (HttpConnection) Connector.open(url);
            int sc = connection.getResponseCode();
            if (sc != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP sc: " + sc);
            }
            in = connection.openInputStream();

            StringBuffer line = new StringBuffer();
            int entryCount = 0;
            int c = in.read();
            while (c >= 0) {
                // Each byte becomes one char, so the response is read as single-byte text.
                char ch = (char) c;
                // A CR LF pair produces an empty line in between, which is skipped.
                if (ch == '\n' || ch == '\r') {
                    if (line.length() > 0) {
                        entryCount++;
                        addUrl(line.toString());
                        line.setLength(0);

                        // Stops after the 21st line; the buffer was just cleared, so the trailing
                        // check below adds nothing more.
                        if (entryCount > 20) break;
                    }
                } else {
                    line.append(ch);
                }
                c = in.read();
            }
            if (line.length() > 0) {
                addUrl(line.toString());
            }
            // Success does not depend on any URL having been accepted.
            return true;
        } catch (Exception e) {
            Log.print("Could not connect to Entry server: " + e + " " + e.getMessage());
            return false;
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception ignore) {}
            }
            if (connection != null) {
                try { connection.close(); } catch (Exception ignore) {}
            }
        }
    }

    private IntStringPacket requestTicket(String domain, String phoneNumber) throws IOException
    {
        HttpConnection connection = null;
        InputStream in = null;

        String url = entryUrl;
        // URL is built as base plus "t/" plus the domain, then "/" plus the phone number when
        // given; a phone of "+1 (555) 010" becomes "+1555010" and then "001555010".
        if (!url.endsWith("/")) url += "/";
        url = url + "t/" + domain;
        if (phoneNumber != null) {
            String strippedNumber = stripNonDigits(phoneNumber);
            if (strippedNumber.startsWith("+")) {
                strippedNumber = "00" + strippedNumber.substring(1);
            }
            url = url + "/" + strippedNumber;
        }
        try {
            Log.print("Requesting ticket: " + url);
            session.showConfiguring();

            connection = (HttpConnection) Connector.open(url);
            int sc = connection.getResponseCode();
            if (sc != HttpConnection.HTTP_OK) {
                throw new IOException("HTTP sc: " + sc);
            }
            in = connection.openInputStream();

            StringBuffer line = new StringBuffer();
            String ticketId = null;
            String ticketData = null;
            int entryCount = 0;
            int c = in.read();
            while (c >= 0) {
                char ch = (char) c;
                if (ch == '\n' || ch == '\r') {
                    if (line.length() > 0) {
                        // The first non-empty line is the ticket id and the second its data;
                        // further lines are ignored.
                        if (entryCount == 0) ticketId = line.toString();
                        if (entryCount == 1) ticketData = line.toString();
                        entryCount++;
                        line.setLength(0);
                    }
                } else {
                    line.append(ch);
                }
                c = in.read();
            }
            if (line.length() > 0) {
                // Trailing text without a newline counts only as the data line; as a lone first
                // line it is not used as the id, so the request returns null.
                if (entryCount == 1) ticketData = line.toString();
            }

            if (ticketId == null || ticketData == null) {
                return null;
            }

            // A non-numeric id throws NumberFormatException to the caller.
            return new IntStringPacket(Integer.parseInt(ticketId), ticketData);
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception ignore) {}
            }
            if (connection != null) {
                try { connection.close(); } catch (Exception ignore) {}
            }
        }
    }

    private static String stripNonDigits(String number)
    {
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c < '0' || c > '9') {
                // A '+' is kept in any position, although requestTicket rewrites only a leading
                // one.
                if (c != '+') { // + is kept wherever it appears
                    number = number.substring(0, i) + number.substring(i + 1, number.length());
                    // The removed character shifts the rest left, so the same index is checked
                    // again.
                    i--;
                }
            }
        }
        return number;
    }

    /**
     * Rethrows any exception, checked or not, without declaring it.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
