// Stand-in for the sign server (a server that commands its clients), for trying the program
// here: java stubs/SignServer.java [port]   (default 10080, on loopback)
// It speaks SignatureTerminal's protocol, each message an int length then its bytes. To each
// terminal that connects it sends "SignServer" and prints the subject of the certificate that
// comes back; then for each line "PIN TEXT" on its standard input it sends
// "Sign <base64 PIN> <base64 SHA-256 DigestInfo of TEXT>" and prints the answer: the signature
// and whether it verifies over TEXT with the certificate's key, or the "Sign Error : ..." text.

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;

public class SignServer {

    private static final byte[] SHA256_DIGEST_INFO = HexFormat.of().parseHex("3031300d060960864801650304020105000420");

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 10080;
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("Sign server on " + server.getLocalSocketAddress() + ", waiting for a terminal");
            while (true) {
                try (Socket terminal = server.accept()) {
                    DataInputStream in = new DataInputStream(terminal.getInputStream());
                    DataOutputStream out = new DataOutputStream(terminal.getOutputStream());
                    X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(exchange(in, out, "SignServer")));
                    System.out.println("Terminal: " + certificate.getSubjectX500Principal());
                    System.out.println("Type: PIN TEXT");
                    String line;
                    while ((line = commands.readLine()) != null) {
                        String[] command = line.split(" ", 2);
                        if (command.length < 2) {
                            System.out.println("Type: PIN TEXT");
                            continue;
                        }
                        byte[] text = command[1].getBytes(StandardCharsets.UTF_8);
                        byte[] hash = MessageDigest.getInstance("SHA-256").digest(text);
                        byte[] digestInfo = new byte[SHA256_DIGEST_INFO.length + hash.length];
                        System.arraycopy(SHA256_DIGEST_INFO, 0, digestInfo, 0, SHA256_DIGEST_INFO.length);
                        System.arraycopy(hash, 0, digestInfo, SHA256_DIGEST_INFO.length, hash.length);
                        String answer = new String(exchange(in, out, "Sign "
                                + Base64.getEncoder().encodeToString(command[0].getBytes(StandardCharsets.UTF_8)) + " "
                                + Base64.getEncoder().encodeToString(digestInfo)), StandardCharsets.UTF_8);
                        if (answer.startsWith("Sign Error")) {
                            System.out.println(answer);
                        } else {
                            Signature verifier = Signature.getInstance("SHA256withRSA");
                            verifier.initVerify(certificate.getPublicKey());
                            verifier.update(text);
                            System.out.println("Signature: " + answer);
                            System.out.println("Verifies: " + verifier.verify(Base64.getDecoder().decode(answer)));
                        }
                    }
                    return;
                } catch (IOException ex) {
                    System.out.println("Terminal gone: " + ex.getMessage());
                }
            }
        }
    }

    private static byte[] exchange(DataInputStream in, DataOutputStream out, String message) throws IOException {
        byte[] bytes = message.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
        out.flush();
        byte[] answer = new byte[in.readInt()];
        in.readFully(answer);
        return answer;
    }
}
