/*
 * Turns free text into an OS family, architecture and name by regex search over the trimmed,
 * root-locale lower-cased input; null or blank input gives UNKNOWN. The constructor fills an
 * ordered list of name rules once. normalizeName returns the name of the first rule whose pattern
 * is found anywhere in the text, and otherwise falls back to family keywords mapped to the ALL_*
 * names. normalizeFamily takes the family of normalizeName(os), passing the raw input so that a
 * subclass override of normalizeName also decides the family. normalizeArchitecture works on its
 * own, from architecture keywords tried in a fixed order.
 */
package com.branovia.os;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Recognises an operating system in free text such as "Microsoft Windows Server 2016 (64-bit)",
 * "Red Hat Enterprise Linux Server release 7.9 (Maipo)" or "Ubuntu 20.04.3 LTS". The name rules
 * are tried in order and the first match wins, so the specific versions come before the names
 * that stand for every version.
 */
public class TextOsPropertiesNormalizer implements OsPropertiesNormalizer {

    /**
     * All patterns are lower-case and run with find(), so they hit anywhere in the output of
     * lower(); \b requires "win" to start a word, and "microsoft" alone counts as Windows.
     */
    private static final Pattern WINDOWS = Pattern.compile("\\bwin|windows|microsoft");
    private static final Pattern MAC = Pattern.compile("mac ?os|os ?x\\b|darwin");
    private static final Pattern SOLARIS = Pattern.compile("solaris|sunos");
    private static final Pattern AIX = Pattern.compile("\\baix");
    /**
     * Tried last in each fallback chain; a brand word such as "amazon" or "alma" alone is enough
     * for the Linux family.
     */
    private static final Pattern LINUX = Pattern.compile(
            "linux|centos|red ?hat|rhel|ubuntu|debian|suse|sles|fedora|amazon|rocky|alma");

    /**
     * Also covers vSphere id forms: "_64" hits "rhel7_64guest" and "64guest" hits "centos64guest".
     */
    private static final Pattern X64 = Pattern.compile("64-bit|64 bit|x64|x86_64|amd64|_64|64guest|64\\)");
    private static final Pattern SPARC = Pattern.compile("sparc");
    private static final Pattern POWER = Pattern.compile("power|ppc");
    /**
     * \b on both sides of x86 keeps "x86_64" out, since "_" is a word character; "i686" hits
     * i[3-6]86.
     */
    private static final Pattern X32 = Pattern.compile("32-bit|32 bit|\\bx86\\b|i[3-6]86");

    /**
     * Filled only by the constructor; list order is match priority, so a new rule goes above any
     * broader rule that would also be found in the same text.
     */
    private final List<Rule> nameRules = new ArrayList<>();

    public TextOsPropertiesNormalizer() {
        // Windows
        rule("windows server 2025|server 2025", OsName.WINDOWS_SERVER_2025);
        rule("windows server 2022|server 2022", OsName.WINDOWS_SERVER_2022);
        rule("windows server 2019|server 2019", OsName.WINDOWS_SERVER_2019);
        rule("windows server 2016|server 2016", OsName.WINDOWS_SERVER_2016);
        // R2 comes before its base year because "server 2012" is also found in "server 2012 r2";
        // the same holds for 2008 and 2003.
        rule("windows server 2012 r2|server 2012 r2", OsName.WINDOWS_SERVER_2012_R2);
        rule("windows server 2012|server 2012", OsName.WINDOWS_SERVER_2012);
        rule("windows server 2008 r2|server 2008 r2", OsName.WINDOWS_SERVER_2008_R2);
        rule("windows server 2008|server 2008|windows longhorn", OsName.WINDOWS_SERVER_2008);
        rule("windows server 2003 r2|server 2003 r2", OsName.WINDOWS_SERVER_2003_R2);
        rule("windows server 2003|windows 2003|server 2003", OsName.WINDOWS_SERVER_2003);
        rule("windows 2000", OsName.WINDOWS_2000);
        rule("windows nt", OsName.WINDOWS_NT);
        rule("windows 11", OsName.WINDOWS_11);
        rule("windows 10", OsName.WINDOWS_10);
        // 8.1 comes before 8, since "windows 8" is also found in "windows 8.1".
        rule("windows 8\\.1", OsName.WINDOWS_8_1);
        rule("windows 8", OsName.WINDOWS_8);
        rule("windows 7", OsName.WINDOWS_7);
        rule("windows vista", OsName.WINDOWS_VISTA);
        rule("windows xp", OsName.WINDOWS_XP);
        // The \b after "me" keeps words that only start with "me", such as "windows media", out of
        // this rule.
        rule("windows me\\b|windows millen", OsName.WINDOWS_MILLENIUM);
        rule("windows 98", OsName.WINDOWS_98);
        rule("windows 95", OsName.WINDOWS_95);
        rule("windows 3\\.1", OsName.WINDOWS_3_1);
        // Linux distributions, each with its versions before the distribution itself
        for (int v = 2; v <= 9; v++) {
            // The version has to be the first digits after the brand: in "red hat enterprise linux
            // server release 7.9 (maipo)", [^0-9]* runs up to "7", \b holds before it and "."
            // follows, so v = 7 wins. A missing constant makes valueOf throw during construction.
            rule("(red ?hat|rhel)[^0-9]*\\b" + v + "(\\b|\\.)", OsName.valueOf("LINUX_RED_HAT_ENTERPRISE_" + v + "_X"));
        }
        rule("red ?hat|rhel", OsName.LINUX_RED_HAT_ENTERPRISE);
        // Only CentOS 7 has its own rule; "centos linux 8" fails here and reaches LINUX_CENTOS.
        rule("centos[^0-9]*\\b7(\\b|\\.)", OsName.LINUX_CENTOS_7_X);
        rule("centos", OsName.LINUX_CENTOS);
        rule("alma ?linux[^0-9]*\\b8(\\b|\\.)", OsName.ALMA_LINUX_8);
        rule("alma ?linux[^0-9]*\\b9(\\b|\\.)", OsName.ALMA_LINUX_9);
        rule("alma ?linux", OsName.LINUX_ALMA);
        rule("rocky ?linux[^0-9]*\\b8(\\b|\\.)", OsName.ROCKY_LINUX_8_X);
        rule("rocky ?linux[^0-9]*\\b9(\\b|\\.)", OsName.ROCKY_LINUX_9_X);
        rule("rocky ?linux", OsName.LINUX_ROCKY);
        for (int v = 5; v <= 9; v++) {
            rule("oracle ?linux[^0-9]*\\b" + v + "(\\b|\\.)", OsName.valueOf("LINUX_ORACLE_" + v + "_X"));
        }
        rule("oracle ?linux", OsName.LINUX_ORACLE);
        rule("debian[^0-9]*\\b11(\\b|\\.)", OsName.LINUX_DEBIAN_11);
        rule("debian[^0-9]*\\b12(\\b|\\.)", OsName.LINUX_DEBIAN_12);
        rule("debian", OsName.LINUX_DEBIAN);
        for (int v : new int[] {16, 18, 20, 22, 24}) {
            // A dot has to follow the release, so "ubuntu 20.04.3 lts" gives LINUX_UBUNTU_20_X,
            // but a bare "ubuntu 20" falls through to LINUX_UBUNTU.
            rule("ubuntu[^0-9]*\\b" + v + "\\.", OsName.valueOf("LINUX_UBUNTU_" + v + "_X"));
        }
        rule("ubuntu", OsName.LINUX_UBUNTU);
        for (int v = 1; v <= 5; v++) {
            // Accepts "sp" forms with an optional space, dot or dash ("12 sp3", "12-sp3") and
            // dotted forms ("12.3"). These come before the bare 15, 12 and 11 rules, because
            // \b15\b is also found in "15 sp3".
            rule("(suse|sles)[^0-9]*\\b12[ .-]*sp" + v + "\\b|(suse|sles)[^0-9]*\\b12\\." + v + "\\b", OsName.valueOf("LINUX_SUSE_12_" + v));
        }
        for (int v = 1; v <= 6; v++) {
            rule("(suse|sles)[^0-9]*\\b15[ .-]*sp" + v + "\\b|(suse|sles)[^0-9]*\\b15\\." + v + "\\b", OsName.valueOf("LINUX_SUSE_15_" + v));
        }
        rule("(suse|sles)[^0-9]*\\b11[ .-]*sp4\\b|(suse|sles)[^0-9]*\\b11\\.4\\b", OsName.LINUX_SUSE_11_4);
        rule("(suse|sles)[^0-9]*\\b15\\b", OsName.LINUX_SUSE_15);
        rule("(suse|sles)[^0-9]*\\b12\\b", OsName.LINUX_SUSE_12);
        rule("(suse|sles)[^0-9]*\\b11\\b", OsName.LINUX_SUSE_11);
        rule("(suse|sles)[^0-9]*\\b10\\b", OsName.LINUX_SUSE_10);
        rule("(suse|sles)[^0-9]*\\b9\\b", OsName.LINUX_SUSE_9);
        rule("suse|sles", OsName.LINUX_SUSE);
        rule("amazon ?linux[^0-9]*2023", OsName.LINUX_AMAZON_2023);
        // The release is matched with its dot escaped, and the constant name swaps '.' for '_',
        // e.g. "2016.03" gives LINUX_AMAZON_2016_03.
        for (String v : new String[] {"2015.09", "2016.03", "2016.09", "2017.03", "2017.09", "2018.03", "2018.09"}) {
            rule("amazon ?linux[^0-9]*" + v.replace(".", "\\."), OsName.valueOf("LINUX_AMAZON_" + v.replace('.', '_')));
        }
        rule("amazon ?linux[^0-9]*\\b2\\b", OsName.LINUX_AMAZON_2);
        rule("amazon ?linux", OsName.LINUX_AMAZON);
        // Solaris, AIX and macOS
        rule("solaris[^0-9]*\\b11\\b|sunos[^0-9]*5\\.11", OsName.SOLARIS_11);
        rule("solaris[^0-9]*\\b10\\b|sunos[^0-9]*5\\.10", OsName.SOLARIS_10);
        rule("solaris[^0-9]*\\b9\\b|sunos[^0-9]*5\\.9", OsName.SOLARIS_9);
        rule("\\baix[^0-9]*7\\.3", OsName.AIX_7_3);
        rule("\\baix[^0-9]*7\\.2", OsName.AIX_7_2);
        rule("\\baix[^0-9]*7\\.1", OsName.AIX_7_1);
        rule("\\baix[^0-9]*6\\.1", OsName.AIX_6_1);
        // The only macOS version with a rule; "mac os x 10.15" misses it and reaches ALL_MAC
        // through the MAC keyword.
        rule("mac ?os[^0-9]*\\b14\\b|sonoma", OsName.MAC_14);
    }

    private void rule(String regex, OsName name) {
        nameRules.add(new Rule(Pattern.compile(regex), name));
    }

    @Override
    public OsFamily normalizeFamily(String os) {
        String text = lower(os);
        if (text == null) {
            return OsFamily.UNKNOWN;
        }
        // The name is tried first, with the raw input, so an overriding normalizeName decides the
        // family too; e.g. vSphere's "darwin23_64Guest" gives MAC_14 and so MAC.
        OsFamily fromName = normalizeName(os).getFamily();
        if (fromName != OsFamily.UNKNOWN) {
            return fromName;
        }
        // macOS is tried before Windows, because "darwin" holds "win"
        if (MAC.matcher(text).find()) {
            return OsFamily.MAC;
        }
        if (WINDOWS.matcher(text).find()) {
            return OsFamily.WINDOWS;
        }
        if (SOLARIS.matcher(text).find()) {
            return OsFamily.SOLARIS;
        }
        if (AIX.matcher(text).find()) {
            return OsFamily.AIX;
        }
        if (LINUX.matcher(text).find()) {
            return OsFamily.LINUX;
        }
        return OsFamily.UNKNOWN;
    }

    @Override
    public OsArchitecture normalizeArchitecture(String os) {
        String text = lower(os);
        if (text == null) {
            return OsArchitecture.UNKNOWN;
        }
        // SPARC and POWER come before x64, so "solaris 10 sparc (64-bit)" gives sparc64, not x64;
        // x64 comes before x32, so text naming both widths counts as 64-bit.
        if (SPARC.matcher(text).find()) {
            return OsArchitecture.sparc64;
        }
        if (POWER.matcher(text).find()) {
            return OsArchitecture.power;
        }
        if (X64.matcher(text).find()) {
            return OsArchitecture.x64;
        }
        if (X32.matcher(text).find()) {
            return OsArchitecture.x32;
        }
        return OsArchitecture.UNKNOWN;
    }

    /**
     * The first matching name rule; otherwise the name that stands for the whole family, or
     * UNKNOWN.
     */
    @Override
    public OsName normalizeName(String os) {
        String text = lower(os);
        if (text == null) {
            return OsName.UNKNOWN;
        }
        // E.g. "Ubuntu 20.04.3 LTS" lowers to "ubuntu 20.04.3 lts" and misses every rule up to the
        // Ubuntu loop. There it fails \b16\. because [^0-9]* stops at "20", and it matches at v =
        // 20.
        for (Rule rule : nameRules) {
            Matcher matcher = rule.pattern.matcher(text);
            if (matcher.find()) {
                return rule.name;
            }
        }
        // Keyword fallback when no rule hit, e.g. "fedora 38" finds only the LINUX keyword and
        // gives ALL_LINUX; macOS is tested before Windows, as in normalizeFamily.
        if (MAC.matcher(text).find()) {
            return OsName.ALL_MAC;
        }
        if (WINDOWS.matcher(text).find()) {
            return OsName.ALL_WINDOWS;
        }
        if (SOLARIS.matcher(text).find()) {
            return OsName.ALL_SOLARIS;
        }
        if (AIX.matcher(text).find()) {
            return OsName.ALL_AIX;
        }
        if (LINUX.matcher(text).find()) {
            return OsName.ALL_LINUX;
        }
        return OsName.UNKNOWN;
    }

    /**
     * Locale.ROOT keeps lower-casing independent of the default locale, so the patterns see the
     * same text everywhere; null is returned for null or blank input, and each caller turns that
     * into UNKNOWN.
     */
    private static String lower(String os) {
        if (os == null || os.trim().isEmpty()) {
            return null;
        }
        return os.trim().toLowerCase(Locale.ROOT);
    }

    private static final class Rule {
        final Pattern pattern;
        final OsName name;

        Rule(Pattern pattern, OsName name) {
            this.pattern = pattern;
            this.name = name;
        }
    }
}
