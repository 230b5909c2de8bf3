// Example host: does the part of the web page's script and of the browser's Java Plug-in
// (gone since Java 11) that load MumzaApplet and call it. Run after the build:
//   java -cp target/classes example/PageHost.java <PKCS#11 library> <PIN> <base64 data>...
// It prints the certificate chain, then one signature for each data argument.
public class PageHost {
    public static void main(String[] args) {
        MumzaApplet applet = new MumzaApplet();
        // init runs before Initialize, the order the tests use too.
        applet.init();
        // args[0] is the PKCS#11 library and args[1] the PIN; on false nothing is printed.
        if (applet.Initialize(args[0], args[1])) {
            System.out.println(applet.GetCertificateChain());
            // Data arguments start at index 2, so with three arguments the chain line is followed
            // by one signature line.
            for (int i = 2; i < args.length; i++) {
                System.out.println(applet.Sign(args[i]));
            }
        }
        // Kill runs whether or not Initialize succeeded.
        applet.Kill();
    }
}
