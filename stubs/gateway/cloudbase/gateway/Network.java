// Stand-in for the device's network stack: there is no DNS for the CloudBase gateway here, and the
// JVM's HttpURLConnection refuses PATCH where Android's sends it.
package cloudbase.gateway;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The http and https handler: {envId}.api[.intl].tcloudbasegateway.com goes to the local gateway
 * with the env ID as the first path segment; every other URL is fetched as it is.
 */
final class Network extends URLStreamHandler implements URLStreamHandlerFactory {
  private static final Pattern GATEWAY_HOST = Pattern.compile("(.+)\\.api(\\.intl)?\\.tcloudbasegateway\\.com");
  private static final Set<String> RESTRICTED = Set.of("content-length", "host", "connection", "expect", "upgrade");
  private static final HttpClient CLIENT =
      HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

  private final int gatewayPort;

  Network(int gatewayPort) {
    this.gatewayPort = gatewayPort;
  }

  @Override
  public URLStreamHandler createURLStreamHandler(String protocol) {
    return protocol.equals("http") || protocol.equals("https") ? this : null;
  }

  @Override
  protected URLConnection openConnection(URL url) {
    return new Connection(url);
  }

  private final class Connection extends HttpURLConnection {
    private ByteArrayOutputStream requestBody;
    private HttpResponse<byte[]> response;

    Connection(URL url) {
      super(url);
    }

    @Override
    public void setRequestMethod(String method) {
      // Takes any method without checking, whereas java.net.HttpURLConnection rejects methods
      // outside its list, PATCH among them, with ProtocolException.
      this.method = method;
    }

    @Override
    public void connect() {
    }

    @Override
    public OutputStream getOutputStream() {
      // A GET keeps its method and carries the body, whereas the JDK's connection turns GET into
      // POST and needs doOutput set.
      if (requestBody == null) {
        requestBody = new ByteArrayOutputStream();
      }
      return requestBody;
    }

    private HttpResponse<byte[]> send() throws IOException {
      if (response != null) {
        return response;
      }
      Matcher gateway = GATEWAY_HOST.matcher(url.getHost());
      URI target = URI.create(gateway.matches()
          ? "http://127.0.0.1:" + gatewayPort + "/" + gateway.group(1) + url.getFile()
          : url.toString());
      HttpRequest.Builder request = HttpRequest.newBuilder(target)
          .method(method, requestBody == null ? HttpRequest.BodyPublishers.noBody()
              : HttpRequest.BodyPublishers.ofByteArray(requestBody.toByteArray()));
      if (getReadTimeout() > 0) {
        request.timeout(Duration.ofMillis(getReadTimeout()));
      }
      for (Map.Entry<String, List<String>> header : getRequestProperties().entrySet()) {
        if (header.getKey() != null && !RESTRICTED.contains(header.getKey().toLowerCase())) {
          header.getValue().forEach(value -> request.header(header.getKey(), value));
        }
      }
      try {
        response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
      } catch (InterruptedException e) {
        throw new IOException(e);
      }
      return response;
    }

    @Override
    public int getResponseCode() throws IOException {
      return send().statusCode();
    }

    @Override
    public InputStream getInputStream() throws IOException {
      // Every status from 400 up throws a plain IOException; HttpURLConnection throws
      // FileNotFoundException for 404.
      if (getResponseCode() >= 400) {
        throw new IOException("HTTP " + getResponseCode() + ": " + url);
      }
      return new ByteArrayInputStream(response.body());
    }

    @Override
    public InputStream getErrorStream() {
      return response != null && response.statusCode() >= 400 && response.body().length > 0
          ? new ByteArrayInputStream(response.body()) : null;
    }

    @Override
    public String getHeaderField(String name) {
      try {
        return send().headers().firstValue(name).orElse(null);
      } catch (IOException e) {
        return null;
      }
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean usingProxy() {
      return false;
    }
  }
}
