package com.branovia.core.agentpackages.services;

import com.branovia.dao.AgentPackageDao;
import com.branovia.model.AgentPackage;

import java.math.BigInteger;
import java.util.Comparator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Numbers the revisions of management packages. The packages of an agent that share a name are
 * the revisions of one package: the first is {@value #INITIAL_REVISION}, each next one adds one
 * to the last part (0.1, 0.2 ... 0.9, 0.10).
 */
@Service
public class AgentPackageRevisionService {

    public static final String INITIAL_REVISION = "0.1";

    /**
     * Orders revisions by their dot-separated parts, numeric parts as numbers ("0.10" after
     * "0.9"), other parts as text; a missing revision comes first.
     */
    public static final Comparator<String> REVISION_ORDER = (a, b) -> {
        if (a == null || b == null) {
            // Null sorts before any revision; two nulls are equal.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        String[] partsA = a.split("\\.");
        String[] partsB = b.split("\\.");
        for (int i = 0; i < Math.min(partsA.length, partsB.length); i++) {
            int result = comparePart(partsA[i], partsB[i]);
            if (result != 0) {
                return result;
            }
        }
        // With equal leading parts, fewer parts comes first: "0.1" before "0.1.1".
        return Integer.compare(partsA.length, partsB.length);
    };

    @Autowired
    private AgentPackageDao packageDao;

    /**
     * The revision a new package of this name and agent gets: the one after the newest stored
     * revision of that name, or after the given revision when that is newer; the initial
     * revision when there is neither.
     *
     * @param aPackage the package to save, with its name and agent
     * @param currentRevision a revision the new one must follow, or null
     */
    @Transactional(readOnly = true)
    public String generateRevisionForNewPackage(AgentPackage aPackage, String currentRevision) {
        String newest = currentRevision;
        for (AgentPackage stored : packageDao.findByAgentWithMaxRevision(aPackage.getAgentName(), aPackage.getAgentVersion())) {
            // Only stored packages with exactly this name count. The comparison handles a null
            // newest, so the first named revision is always taken.
            if (stored.getName() != null && stored.getName().equals(aPackage.getName())
                    && REVISION_ORDER.compare(stored.getRevision(), newest) > 0) {
                newest = stored.getRevision();
            }
        }
        // An empty revision is treated like none.
        return newest == null || newest.isEmpty() ? INITIAL_REVISION : next(newest);
    }

    private static String next(String revision) {
        int lastDot = revision.lastIndexOf('.');
        String last = revision.substring(lastDot + 1);
        if (isNumber(last)) {
            // BigInteger cannot overflow on long parts. "0.9" gives "0.10"; a revision with no
            // dot, e.g. "7", gives "8".
            return revision.substring(0, lastDot + 1) + new BigInteger(last).add(BigInteger.ONE);
        }
        // A text last part gets a numeric part added: "1.0-beta" gives "1.0-beta.1".
        return revision + ".1";
    }

    private static int comparePart(String a, String b) {
        if (isNumber(a) && isNumber(b)) {
            // Compared by value, so "010" equals "10".
            return new BigInteger(a).compareTo(new BigInteger(b));
        }
        // A number against text compares as text.
        return a.compareTo(b);
    }

    private static boolean isNumber(String part) {
        return !part.isEmpty() && part.chars().allMatch(Character::isDigit);
    }
}
