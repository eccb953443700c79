// Stand-in for the card service that the Norrilin SDK calls, on this machine over HTTPS: a licence
// server that always refuses, card processing that reads the card's barcode with ZXing, and the
// Connect documents and subscriptions (the subscription check always refuses).
package cardservice;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * Serves on localhost:port with the key in the keystore that javax.net.ssl.keyStore and
 * javax.net.ssl.keyStorePassword name.
 */
public class CardService {
  /** Driver's licence fields by AAMVA data element. */
  private static final String[] AAMVA = {"DAC", "NameFirst", "DCS", "NameLast", "DAD", "NameMiddle", "DBB", "DateOfBirth",
      "DBC", "Sex", "DAQ", "LicenceID", "DCA", "License", "DAG", "Address", "DAI", "City", "DAJ", "State", "DAK", "Zip",
      "DBA", "ExpirationDate"};
  /** Medical card fields; a printed label names one when its letters match, case aside. */
  private static final List<String> MEDICAL = Arrays.asList(("MemberId FirstName LastName Middlename GroupNumber ContractCode"
      + " CopayEr CopayOv CopaySp CopayUc Coverage DateOfBirth Deductible EffectiveDate Employer ExpirationDate GroupName"
      + " IssuerNumber Other PayerId PlanAdmin PlanProvider PlanType RxBin RxGroup RxId RxPcn PhoneNumber WebAddress Email"
      + " FullAddress City Zip State").split(" "));
  private static final Pattern DOCUMENT = Pattern.compile("/Document/([^/]+)/Image");

  /** The images kept for Connect documents, by "document/side". */
  private static final Map<String, byte[]> documents = new ConcurrentHashMap<>();

  public static HttpsServer start(int port) throws Exception {
    char[] password = System.getProperty("javax.net.ssl.keyStorePassword").toCharArray();
    KeyStore keyStore = KeyStore.getInstance("PKCS12");
    try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.keyStore"))) {
      keyStore.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keys.init(keyStore, password);
    SSLContext ssl = SSLContext.getInstance("TLS");
    ssl.init(keys.getKeyManagers(), null, null);

    HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(ssl));
    server.createContext("/", exchange -> {
      try {
        handle(exchange);
      } catch (Exception e) {
        throw new IOException(e);
      }
    });
    server.start();
    return server;
  }

  private static void handle(HttpExchange exchange) throws Exception {
    String path = exchange.getRequestURI().getPath();
    String query = String.valueOf(exchange.getRequestURI().getQuery());
    byte[] body = exchange.getRequestBody().readAllBytes();
    Matcher document = DOCUMENT.matcher(path);
    try {
      if (path.endsWith("/GetLicenseDetails")) {
        answer(exchange, 401, new JSONObject().put("Message", "The licence key is refused."));
      } else if (path.endsWith("/subscriptions")) {
        answer(exchange, 401, new JSONObject().put("Message", "No subscription is active for this account."));
      } else if (path.endsWith("/ProcessImage")) {
        answer(exchange, 200, process(parameter(query, "cardType"), images(exchange, body)));
      } else if (document.matches() && !String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).startsWith("Basic ")) {
        answer(exchange, 401, new JSONObject().put("Message", "Basic credentials are needed."));
      } else if (document.matches()) {
        answer(exchange, 201, keep(document.group(1), parameter(query, "side"), body));
      } else {
        answer(exchange, 404, new JSONObject().put("Message", "Not found: " + path));
      }
    } catch (IllegalArgumentException e) {
      answer(exchange, 422, new JSONObject().put("Message", e.getMessage()));
    }
  }

  private static void answer(HttpExchange exchange, int status, JSONObject json) throws Exception {
    byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String parameter(String query, String name) {
    Matcher matcher = Pattern.compile("(?:^|&)" + name + "=([^&]*)").matcher(query);
    return matcher.find() ? matcher.group(1) : "";
  }

  /** The posted parts of a multipart form, or the raw body as one part. */
  private static List<byte[]> images(HttpExchange exchange, byte[] body) {
    String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
    List<byte[]> parts = new ArrayList<>();
    if (!type.startsWith("multipart/")) {
      parts.add(body);
      return parts;
    }
    String text = new String(body, StandardCharsets.ISO_8859_1);
    for (String part : text.split("--" + type.substring(type.indexOf("boundary=") + 9))) {
      int start = part.indexOf("\r\n\r\n");
      if (start >= 0 && part.endsWith("\r\n")) {
        parts.add(part.substring(start + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
      }
    }
    return parts;
  }

  /** The fields of the first barcode of the card's kind on the images: PDF417 (type 0) or QR code (type 1). */
  private static JSONObject process(String cardType, List<byte[]> images) throws Exception {
    for (byte[] image : images) {
      Result barcode = read(image);
      if (barcode == null) continue;
      if (barcode.getBarcodeFormat() == BarcodeFormat.PDF_417 && !cardType.equals("1")) {
        return driversLicense(barcode.getText());
      }
      if (barcode.getBarcodeFormat() == BarcodeFormat.QR_CODE && !cardType.equals("0")) {
        return medicalCard(barcode.getText());
      }
    }
    throw new IllegalArgumentException("No card of type " + cardType + " could be read on the images.");
  }

  private static Result read(byte[] data) throws Exception {
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
    if (image == null) return null;
    int width = image.getWidth();
    int height = image.getHeight();
    int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
    Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
    hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
    hints.put(DecodeHintType.POSSIBLE_FORMATS, Arrays.asList(BarcodeFormat.PDF_417, BarcodeFormat.QR_CODE));
    try {
      return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))), hints);
    } catch (ReaderException e) {
      return null;
    }
  }

  /**
   * AAMVA data: one data element a line, its three-letter id first. The header line "ANSI " holds
   * 12 digits (the number of subfiles last) and 10 characters a subfile; the first element follows
   * the subfile type "DL".
   */
  private static JSONObject driversLicense(String aamva) throws Exception {
    JSONObject fields = new JSONObject();
    for (String line : aamva.split("[\r\n]+")) {
      if (line.startsWith("ANSI ")) line = line.substring(17 + 10 * Integer.parseInt(line.substring(15, 17)));
      if (line.startsWith("DLD")) line = line.substring(2);
      for (int i = 0; i < AAMVA.length; i += 2) {
        if (line.startsWith(AAMVA[i])) fields.put(AAMVA[i + 1], line.substring(3).trim());
      }
    }
    if (fields.length() == 0) throw new IllegalArgumentException("The PDF417 holds no AAMVA data.");
    String sex = fields.optString("Sex");
    fields.put("Sex", sex.equals("1") ? "M" : sex.equals("2") ? "F" : sex);
    return fields;
  }

  /** The card's printed "Label: value" lines. */
  private static JSONObject medicalCard(String text) throws Exception {
    JSONObject fields = new JSONObject();
    for (String line : text.split("[\r\n]+")) {
      int colon = line.indexOf(':');
      String label = colon < 0 ? "" : line.substring(0, colon).replaceAll("[^A-Za-z]", "");
      for (String field : MEDICAL) {
        if (field.equalsIgnoreCase(label)) fields.put(field, line.substring(colon + 1).trim());
      }
    }
    if (fields.length() == 0) throw new IllegalArgumentException("The card shows no medical card fields.");
    return fields;
  }

  /** Keeps a Connect document's image and says what it kept. */
  private static JSONObject keep(String document, String side, byte[] jpeg) throws Exception {
    BufferedImage image = ImageIO.read(new ByteArrayInputStream(jpeg));
    if (image == null) throw new IllegalArgumentException("The image is not a JPEG.");
    documents.put(document + "/" + side, jpeg);
    // JFIF density: units at byte 13 (1 = dots per inch), X density at 14-15.
    int dpi = jpeg.length > 17 && jpeg[13] == 1 ? (jpeg[14] & 0xFF) << 8 | (jpeg[15] & 0xFF) : 0;
    return new JSONObject().put("Document", document).put("Side", Integer.parseInt(side))
        .put("Width", image.getWidth()).put("Height", image.getHeight()).put("Dpi", dpi);
  }
}
