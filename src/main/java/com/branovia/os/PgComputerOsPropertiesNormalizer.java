package com.branovia.os;

import org.springframework.stereotype.Component;

/**
 * Reads the operating system from the names operating systems give themselves, e.g. "Microsoft
 * Windows Server 2019 Standard", "CentOS Linux 7 (Core)" or "SUSE Linux Enterprise Server 15
 * SP3".
 */
@Component("pgComputerOsPropertiesNormalizer")
public class PgComputerOsPropertiesNormalizer extends TextOsPropertiesNormalizer {
}
