// Stand-in for the company's SQL Server (test/dev only): listens on 127.0.0.1, speaks enough
// TDS 7.1 for the jTDS 1.3.1 driver, and runs the SQL in a private in-memory H2 database
// (MODE=MSSQLServer). In tests: TdsServer.start(0, "stubs/schema.sql"). By hand, from the
// project root:
//   H2=$HOME/.m2/repository/com/h2database/h2/2.2.224/h2-2.2.224.jar
//   javac -cp $H2 -d /tmp/tds-stub stubs/java/tds/*.java
//   java -cp /tmp/tds-stub:$H2 tds.TdsServer 1433 stubs/schema.sql   (-Dtds.trace=true logs requests)
package tds;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class TdsServer {
    private static final AtomicInteger DATABASES = new AtomicInteger();
    static final boolean TRACE = Boolean.getBoolean("tds.trace") || System.getenv("TDS_TRACE") != null;

    private final ServerSocket listener;
    private final String url;
    private final Connection keeper; // keeps the in-memory database alive; serves sp_GetIDNRes
    private Connection testConnection;
    private final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;

    private TdsServer(int port, String[] sqlFiles) throws IOException, SQLException {
        url = "jdbc:h2:mem:tdsstub" + DATABASES.incrementAndGet() + "_" + System.nanoTime()
                + ";MODE=MSSQLServer;DATABASE_TO_LOWER=TRUE;DB_CLOSE_DELAY=-1";
        keeper = open();
        try (Statement st = keeper.createStatement()) {
            for (String file : sqlFiles)
                st.execute("RUNSCRIPT FROM '" + file.replace("'", "''") + "' CHARSET 'UTF-8'");
        }
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(this::acceptLoop, "tds-accept-" + listener.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    /** Opens H2 directly, not through DriverManager, so class loaders (Robolectric) do not matter. */
    private Connection open() throws SQLException {
        return new org.h2.Driver().connect(url, new java.util.Properties());
    }

    /** Starts a fresh server: port 0 picks a free port; sqlFiles are run in the new database. */
    public static TdsServer start(int port, String... sqlFiles) {
        try {
            return new TdsServer(port, sqlFiles);
        } catch (IOException | SQLException e) {
            throw new IllegalStateException("cannot start the TDS stand-in: " + e.getMessage(), e);
        }
    }

    public int port() { return listener.getLocalPort(); }

    /** A connection of its own to the server's database, for seeding and checking data. */
    public synchronized Connection h2() {
        try {
            if (testConnection == null || testConnection.isClosed())
                testConnection = open();
            return testConnection;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Closes the listener and all client connections and drops the database. */
    public synchronized void stop() {
        if (stopped) return;
        stopped = true;
        try { listener.close(); } catch (IOException ignored) { }
        for (Socket s : clients) try { s.close(); } catch (IOException ignored) { }
        try (Statement st = keeper.createStatement()) {
            st.execute("SHUTDOWN"); // drops the in-memory database, closes its connections
        } catch (SQLException ignored) { }
    }

    private void acceptLoop() {
        while (!stopped) {
            try {
                Socket s = listener.accept();
                s.setTcpNoDelay(true);
                clients.add(s);
                Connection db = open();
                Thread t = new Thread(() -> {
                    try { new TdsSession(this, s, db).run(); }
                    finally {
                        clients.remove(s);
                        try { s.close(); } catch (IOException ignored) { }
                        try { db.close(); } catch (SQLException ignored) { }
                    }
                }, "tds-client-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException | SQLException e) {
                if (!stopped) System.err.println("tds stand-in: accept failed: " + e);
            }
        }
    }

    /**
     * sp_GetIDNRes: reserves count consecutive ids for the table from idnres.nextkod and
     * returns the first. Runs on the server's own auto-commit connection, one call at a time.
     */
    synchronized int reserveIds(String table, int count) throws SQLException {
        try (PreparedStatement up = keeper.prepareStatement(
                "update idnres set nextkod = nextkod + ? where upper(tablename) = upper(?)")) {
            up.setInt(1, count);
            up.setString(2, table);
            if (up.executeUpdate() == 0) {
                try (PreparedStatement ins = keeper.prepareStatement(
                        "insert into idnres (tablename, nextkod) values (?, ?)")) {
                    ins.setString(1, table.toUpperCase());
                    ins.setInt(2, 1 + count);
                    ins.executeUpdate();
                }
                return 1;
            }
        }
        try (PreparedStatement q = keeper.prepareStatement(
                "select nextkod from idnres where upper(tablename) = upper(?)")) {
            q.setString(1, table);
            try (ResultSet rs = q.executeQuery()) {
                rs.next();
                return rs.getInt(1) - count;
            }
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: java tds.TdsServer PORT [SQL_FILE...]");
            System.exit(2);
        }
        String[] files = java.util.Arrays.copyOfRange(args, 1, args.length);
        TdsServer server = start(Integer.parseInt(args[0]), files);
        System.out.println("TDS stand-in for SQL Server listening on 127.0.0.1:" + server.port()
                + " (H2 in-memory, loaded: " + String.join(", ", files) + ")");
        Thread.currentThread().join(); // runs until killed
    }
}
