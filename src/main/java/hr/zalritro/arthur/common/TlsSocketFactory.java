/*
 * Socket factory for the Apache HTTP client that builds TLS sockets from a lazily created default
 * SSLContext and turns on HTTPS host name checking for each one. connectSocket binds a local
 * address if one is given, connects with the parameters' connection timeout, then sets the read
 * timeout. The four-argument createSocket layers TLS over an existing socket.
 */
package hr.zalritro.arthur.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TlsSocketFactory implements LayeredSocketFactory, SocketFactory
{
    private SSLContext sslContext = null;

    private static SSLContext createSslContext() throws IOException {
        try
        {
            SSLContext ctx = SSLContext.getInstance("TLS");
 
            // Null key managers, trust managers and random source use the platform defaults.
            ctx.init(null, null, null);
 
            return ctx;
        }
        catch (Exception ex)
        {
            // Only the message is kept; the original exception isn't attached as cause.
            throw new IOException(ex.getMessage());
        }
    }
 
    private SSLContext getSslContext() throws IOException {
        // Created on first use and reused; a failure leaves it null, so the next call tries again.
        if (sslContext == null)
            sslContext = createSslContext();
 
        return sslContext;
    }

    // The handshake then refuses a certificate that is not issued for the host connected to.
    private static SSLSocket verifyHost(SSLSocket sock) {
        SSLParameters params = sock.getSSLParameters();
        params.setEndpointIdentificationAlgorithm("HTTPS");
        sock.setSSLParameters(params);
        return sock;
    }
 
    @Override
    public Socket connectSocket(Socket sock, String host, int port,
            InetAddress localAddress, int localPort, HttpParams params)
            throws IOException
    {
        int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
        int soTimeout = HttpConnectionParams.getSoTimeout(params);
 
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        SSLSocket sslsock = verifyHost((SSLSocket)((sock != null) ? sock : createSocket()));
 
        if ((localAddress != null) || (localPort > 0))
        {
            // Example: a local address with port -1 binds port 0, letting the system pick one.
            if (localPort < 0) 
                localPort = 0;
 
            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslsock.bind(isa);
        }
 
        // A connection timeout of 0 waits without limit, per Socket.connect.
        sslsock.connect(remoteAddress, connTimeout);
        sslsock.setSoTimeout(soTimeout);
        return sslsock;
    }
 
    @Override
    public Socket createSocket() throws IOException
    {
        return getSslContext().getSocketFactory().createSocket();
    }
 
    @Override
    public boolean isSecure(Socket sock) throws IllegalArgumentException
    {
        // Every socket is reported secure without inspecting it.
        return true;
    }
 
    @Override
    public Socket createSocket(Socket socket, String host, int port,
            boolean autoClose) throws IOException
    {
        return verifyHost((SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose));
    }

    @Override
    public boolean equals(Object obj)
    {
        // All instances compare equal, matching the class-based hashCode.
        return ((obj != null) && obj.getClass().equals(TlsSocketFactory.class));
    }

    @Override
    public int hashCode()
    {
        return TlsSocketFactory.class.hashCode();
    }
}
