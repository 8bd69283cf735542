/*
 * Central constants: a barcode separator, the preferences name, local file names and one accessor
 * per server endpoint. Each accessor switches on DEBUG_MODUS, so changing that single field
 * redirects every endpoint together, and with prod selected each accessor returns its production
 * address. The switches cover all three DebugModus values, so a default branch is reached only if
 * a value is added to the enum without a matching case. Several URLs end in '=' or '/', so they
 * form a complete request only after the caller appends a value.
 */
package de.solrera.fobi;

public class Constants {
    /**
     * The separator is three characters, so a lone '#' or ';' inside a value does not split it;
     * only the full sequence acts as a boundary.
     */
    public static final String BARCODE_SEPARATOR = "#;#";
    /**
     * Name der SharedPreferences, in welchem das Token gespeichert wird.
     */
    public static final String SHARED_PREFERENCES_NAME = "PUNKTE_TOKEN";
    public static final String EFN_TEXT_FILE_NAME_V1 = "EFN_MK.txt";
    public static final String EFN_TEXT_FILE_NAME = "efn.txt";
    /**
     * Three distinct image file names, so each barcode variant is stored in its own file and one
     * never overwrites another.
     */
    public static final String FILE_NAME_BARCODE_EFN = "myEFN.png";
    public static final String FILE_NAME_BARCODE_EFN_EAN39 = "efn39.png";
    public static final String FILE_NAME_BARCODE_EFN_NAME = "efn2.png";
    /**
     * Attribut zum Erstellen eines EAN39 Barcodes.
     */
    public static final String URL_EAN39_ATTRIBUTE = "?type=ean39";

    /**
     * Chooses the endpoint set. On a real device, localhost is the device's own loopback
     * interface, not the machine that built the app.
     */
    public enum DebugModus
    {
        localhost,
        test,
        prod
    }
    /**
     * Declared final, so each build resolves to one fixed branch in every accessor. Switching
     * environments means editing this value and rebuilding.
     */
    public static final DebugModus DEBUG_MODUS = DebugModus.prod;

    private static final String URL_FOBI_SUCHE_ANZAHL_VERANSTALTUNGEN_LOCALHOST = "http://localhost:8080/fbsuche.do?cmd=getAnzahlVeranstaltungen";
    private static final String URL_FOBI_SUCHE_ANZAHL_VERANSTALTUNGEN_PROD = "https://appserver.kammer.example/fbsuche.do?cmd=getAnzahlVeranstaltungen";
    /**
     * Only two addresses exist here: test, like the default branch, returns the production
     * address.
     */
    public static String urlFobiSucheAnzahlVeranstaltungen(){
        switch (DEBUG_MODUS) {
            case localhost: return URL_FOBI_SUCHE_ANZAHL_VERANSTALTUNGEN_LOCALHOST;
            case prod: return URL_FOBI_SUCHE_ANZAHL_VERANSTALTUNGEN_PROD;
            case test: return URL_FOBI_SUCHE_ANZAHL_VERANSTALTUNGEN_PROD;
            default: return URL_FOBI_SUCHE_ANZAHL_VERANSTALTUNGEN_PROD;
        }
    }


    private static final String URL_FOBI_SUCHE_ACTIVE_AERZTEKAMMERN_LOCALHOST = "https://appserver.kammer.example/app-server/controller.do?cmd=getActiveAerztekammerAsJson";
    private static final String URL_FOBI_SUCHE_ACTIVE_AERZTEKAMMERN_TEST = "https://appserver.kammer.example/app-server/controller.do?cmd=getActiveAerztekammerAsJson";
    private static final String URL_FOBI_SUCHE_ACTIVE_AERZTEKAMMERN_PROD = "https://appserver.kammer.example/app-server/controller.do?cmd=getActiveAerztekammerAsJson";
    /**
     * All three constants hold the same string, so the result does not depend on the mode.
     */
    public static String urlFobiSucheActiveAerztekammern(){
        switch (DEBUG_MODUS) {
            case localhost: return URL_FOBI_SUCHE_ACTIVE_AERZTEKAMMERN_LOCALHOST;
            case prod: return URL_FOBI_SUCHE_ACTIVE_AERZTEKAMMERN_PROD;
            case test: return URL_FOBI_SUCHE_ACTIVE_AERZTEKAMMERN_TEST;
            default: return URL_FOBI_SUCHE_ACTIVE_AERZTEKAMMERN_PROD;
        }
    }


    /**
     * URL Fobi-Suche
     */
    private static final String URL_FOBI_SUCHE_LOCALHOST = "http://localhost:8080/fbsuche.do?cmd=getXml";
    private static final String URL_FOBI_SUCHE_PROD = "https://appserver.kammer.example/fbsuche.do?cmd=getXml";
    private static final String URL_FOBI_SUCHE_TEST = "https://appserver.kammer.example/fobi-suche-test/fbsuche.do?cmd=getXml";
    /**
     * The default branch here returns the test address, while most other accessors default to
     * production.
     */
    public static String urlFobiSuche(){
        switch (DEBUG_MODUS) {
            case localhost: return URL_FOBI_SUCHE_LOCALHOST;
            case prod: return URL_FOBI_SUCHE_PROD;
            case test: return URL_FOBI_SUCHE_TEST;
            default: return URL_FOBI_SUCHE_TEST;
        }

    }

    /**
     * URL Fobi-Suche Details
     */
    private static final String URL_FOBI_SUCHE_DETAILS_LOCALHOST = "http://localhost:8080/app-server/controller.do?cmd=getVeranstaltungsDetailsAsHtmlMobile&vnr=";
    private static final String URL_FOBI_SUCHE_DETAILS_TEST = "https://appserver.kammer.example/app-server-test/controller.do?cmd=getVeranstaltungsDetailsAsHtmlMobile&vnr=";
    private static final String URL_FOBI_SUCHE_DETAILS_PROD = "https://appserver.kammer.example/app-server/controller.do?cmd=getVeranstaltungsDetailsAsHtmlMobile&vnr=";
    /**
     * The URL ends in "vnr=", so the event number must be appended before the request is sent.
     */
    public static String urlFobiSucheDetails(){
        switch (DEBUG_MODUS) {
            case localhost: return URL_FOBI_SUCHE_DETAILS_LOCALHOST;
            case prod: return URL_FOBI_SUCHE_DETAILS_PROD;
            case test: return URL_FOBI_SUCHE_DETAILS_TEST;
            default: return URL_FOBI_SUCHE_DETAILS_PROD;
        }
    }

    /**
     * URL Teilnehmerliste
     */
    private static final String URL_TEILNEHMERLISTE_LOCALHOST = "http://localhost/app-server/fobiapp/TeilnehmerlisteReport";
    private static final String URL_TEILNEHMERLISTE_TEST = "https://appserver.kammer.example/app-server-test/fobiapp/TeilnehmerlisteReport";
    private static final String URL_TEILNEHMERLISTE_PROD = "https://appserver.kammer.example/app-server/fobiapp/TeilnehmerlisteReport";
    public static String urlTeilnehmerliste(){
        switch (DEBUG_MODUS) {
            case localhost: return URL_TEILNEHMERLISTE_LOCALHOST;
            case prod: return URL_TEILNEHMERLISTE_PROD;
            case test: return URL_TEILNEHMERLISTE_TEST;
            default: return URL_TEILNEHMERLISTE_PROD;
        }

    }

    /**
     * URL Teilnahmebescheinigung
     */
    private static final String URL_TEILNAHMEBESCHEINIGUNG_LOCALHOST = "https://localhost:8080/app-server/fobiapp/TeilnahmebescheinigungReport";
    private static final String URL_TEILNAHMEBESCHEINIGUNG_TEST = "https://appserver.kammer.example/app-server-test/fobiapp/TeilnahmebescheinigungReport";
    private static final String URL_TEILNAHMEBESCHEINIGUNG_PROD = "https://appserver.kammer.example/app-server/fobiapp/TeilnahmebescheinigungReport";
    public static String urlTeilnahmebescheinigung(){
        switch (DEBUG_MODUS) {
            case localhost: return URL_TEILNAHMEBESCHEINIGUNG_LOCALHOST;
            case prod: return URL_TEILNAHMEBESCHEINIGUNG_PROD;
            case test: return URL_TEILNAHMEBESCHEINIGUNG_TEST;
            default: return URL_TEILNAHMEBESCHEINIGUNG_PROD;
        }

    }

    /**
     * URL um Daten für ein Barcode zu ermittlen.
     */
    private static final String URL_BARCODE_LOCALHOST = "http://localhost:8080/app-server/rest/barcode/";
    private static final String URL_BARCODE_TEST = "https://appserver.kammer.example/app-server-test/rest/barcode/";
    private static final String URL_BARCODE_PROD = "https://appserver.kammer.example/app-server/rest/barcode/";
    /**
     * The URL ends in a slash for a path segment. An attribute such as URL_EAN39_ATTRIBUTE begins
     * with '?', so it can only follow that segment.
     */
    public static String urlBarcode(){
        switch (DEBUG_MODUS) {
            case localhost: return URL_BARCODE_LOCALHOST;
            case prod: return URL_BARCODE_PROD;
            case test: return URL_BARCODE_TEST;
            default: return URL_BARCODE_PROD;
        }

    }

    /**
     * URL um Token zu überprüfen
     */
    private static final String URL_PUNKTEKONTO_VALIDATE_LOCALHOST = "http://localhost:8080/app-server/api/punktekonto/validate?token=";
    private static final String URL_PUNKTEKONTO_VALIDATE_TEST = "https://appserver.kammer.example/app-server-test/api/punktekonto/validate?token=";
    private static final String URL_PUNKTEKONTO_VALIDATE_PROD = "https://appserver.kammer.example/app-server/api/punktekonto/validate?token=";
    /**
     * The token is appended directly into the query string, so any characters reserved in URLs
     * must be encoded by the caller first.
     */
    public static String urlPunktekontoValidate(){
        switch (DEBUG_MODUS) {
            case localhost: return URL_PUNKTEKONTO_VALIDATE_LOCALHOST;
            case prod: return URL_PUNKTEKONTO_VALIDATE_PROD;
            case test: return URL_PUNKTEKONTO_VALIDATE_TEST;
            default: return URL_PUNKTEKONTO_VALIDATE_PROD;
        }

    }

    /**
     * URL um Punktekontostand zu ermitteln.
     */
    private static final String URL_PUNKTEKONTO_JSON_LOCALHOST = "http://localhost:8080/app-server/api/punktekonto/json?token=";
    private static final String URL_PUNKTEKONTO_JSON_TEST = "https://appserver.kammer.example/app-server-test/api/punktekonto/json?token=";
    private static final String URL_PUNKTEKONTO_JSON_PROD = "https://appserver.kammer.example/app-server/api/punktekonto/json?token=";
    /**
     * Takes the same appended token parameter as the validation URL, but the request goes to the
     * json path instead.
     */
    public static String urlPunktekontoJson(){
        switch (DEBUG_MODUS) {
            case localhost: return URL_PUNKTEKONTO_JSON_LOCALHOST;
            case prod: return URL_PUNKTEKONTO_JSON_PROD;
            case test: return URL_PUNKTEKONTO_JSON_TEST;
            default: return URL_PUNKTEKONTO_JSON_PROD;
        }

    }

    /**
     * URL um die aktiven Ärztekammern für das Punktekonto zu ermitteln.
     */
    private static final String URL_PUNKTEKONTO_ACTIVE_AERZTEKAMMER_LOCALHOST = "http://localhost:8080/app-server/punktekonto/controller.do?cmd=getActiveAerztekammerAsText";
    private static final String URL_PUNKTEKONTO_ACTIVE_AERZTEKAMMER_TEST = "https://appserver.kammer.example/app-server-test/punktekonto/controller.do?cmd=getActiveAerztekammerAsText";
    private static final String URL_PUNKTEKONTO_ACTIVE_AERZTEKAMMER_PROD = "https://appserver.kammer.example/app-server/punktekonto/controller.do?cmd=getActiveAerztekammerAsText";
    public static String urlPunktekontoActiveAerztekammer(){
        switch (DEBUG_MODUS) {
            case localhost: return URL_PUNKTEKONTO_ACTIVE_AERZTEKAMMER_LOCALHOST;
            case prod: return URL_PUNKTEKONTO_ACTIVE_AERZTEKAMMER_PROD;
            case test: return URL_PUNKTEKONTO_ACTIVE_AERZTEKAMMER_TEST;
            default: return URL_PUNKTEKONTO_ACTIVE_AERZTEKAMMER_PROD;
        }

    }


    /**
     * URL des Fobiappler-Loggers.
     */
    private static final String URL_FOBIAPPLER_LOGGER_LOCALHOST = "http://localhost:8080/orion/pages/rest/fobiappler/call";
    private static final String URL_FOBIAPPLER_LOGGER_PROD = "https://portal.kammer.example/pages/rest/fobiappler/call";
    private static final String URL_FOBIAPPLER_LOGGER_TEST = "https://orion.kammer.example/ew10/pages/rest/fobiappler/call";

    /**
     * Points to a different server and path layout than the app-server endpoints; its test and
     * localhost variants carry an extra context segment.
     */
    public static String urlFobiapplerLogger(){
        switch (DEBUG_MODUS) {
            case localhost:
                return URL_FOBIAPPLER_LOGGER_LOCALHOST;
            case prod:
                return URL_FOBIAPPLER_LOGGER_PROD;
            case test:
                return URL_FOBIAPPLER_LOGGER_TEST;
            default:
                return URL_FOBIAPPLER_LOGGER_PROD;
        }

    }

    /**
     * URL EIV für das Hochladen
     */
    private static final String URL_EIV_TEST = "https://pt.eiv-fobi.de/upload/upload.do";
    private static final String URL_EIV_PROD = "https://punkte.eiv-fobi.de/upload/upload.do";

    /**
     * Grouped cases: localhost has no upload address of its own and shares the test one, and prod
     * falls through to default to get production.
     */
    public static String urlEiv(){
        switch (DEBUG_MODUS) {
            case localhost:
            case test:
                return URL_EIV_TEST;
            case prod:
            default:
                return URL_EIV_PROD;
        }

    }
}
