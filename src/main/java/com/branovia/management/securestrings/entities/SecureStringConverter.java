package com.branovia.management.securestrings.entities;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

/**
 * Stores every SecureString attribute of an entity as its encrypted content in one column.
 */
@Converter(autoApply = true)
public class SecureStringConverter implements AttributeConverter<SecureString, String> {

    @Override
    public String convertToDatabaseColumn(SecureString attribute) {
        return attribute == null ? null : attribute.getEncryptedContent();
    }

    @Override
    public SecureString convertToEntityAttribute(String dbData) {
        return dbData == null ? null : new SecureString(dbData);
    }
}
