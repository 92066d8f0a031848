package com.branovia.service;

import org.springframework.stereotype.Component;

/**
 * Turns the exit code a connector reports (the machine's 32 bits) into the exit code as the
 * machine's operating system shows it, e.g. -1073741819 into 3221225477 (0xC0000005).
 */
@Component
public class VLinkExitResultExitCodeConverter {

    public long convert(int exitCode) {
        // Reads the 32 bits as unsigned, so -1 gives 4294967295 and the result is never negative.
        return Integer.toUnsignedLong(exitCode);
    }
}
