/*
 * Part of the vCenter stand-in (see VCenterStandIn): writes the vim25 data objects of its answers
 * as SOAP XML the way a vCenter does (xsi:type where the declared type does not say it) and reads
 * the parts of the requests it needs.
 */
package com.branovia.management.discovery.standin;

import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.ObjectSpec;
import com.vmware.vim25.PropertyFilterSpec;
import com.vmware.vim25.PropertySpec;
import com.vmware.vim25.SelectionSpec;
import com.vmware.vim25.TraversalSpec;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class VimXml {

    static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

    static final String ENVELOPE_START = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<soapenv:Envelope xmlns:soapenc=\"http://schemas.xmlsoap.org/soap/encoding/\""
            + " xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<soapenv:Body>";
    static final String ENVELOPE_END = "</soapenv:Body></soapenv:Envelope>";

    private VimXml() {
    }

    /**
     * The answer to an operation: its return values, each as one returnval element.
     */
    static String response(String operation, Class<?> declaredType, Object returnValue) {
        StringBuilder sb = new StringBuilder(ENVELOPE_START);
        sb.append('<').append(operation).append("Response xmlns=\"urn:vim25\">");
        if (returnValue != null) {
            write(sb, "returnval", declaredType, returnValue);
        }
        sb.append("</").append(operation).append("Response>").append(ENVELOPE_END);
        return sb.toString();
    }

    /**
     * A SOAP fault carrying a vim25 fault of the type (InvalidLogin, NotAuthenticated ...).
     */
    static String fault(String faultType, String message) {
        // The vim25 fault element carries only its xsi:type and has no child fields.
        return ENVELOPE_START + "<soapenv:Fault><faultcode>ServerFaultCode</faultcode><faultstring>" + escape(message)
                + "</faultstring><detail><" + faultType + "Fault xmlns=\"urn:vim25\" xsi:type=\"" + faultType + "\"></"
                + faultType + "Fault></detail></soapenv:Fault>" + ENVELOPE_END;
    }

    /**
     * The value as XML, for comparing two values.
     */
    static String toXml(Object value) {
        StringBuilder sb = new StringBuilder();
        write(sb, "v", Object.class, value);
        return sb.toString();
    }

    static void write(StringBuilder sb, String tag, Class<?> declaredType, Object value) {
        if (value == null) {
            return;
        }
        Class<?> type = value.getClass();
        if (type.isArray()) {
            int length = Array.getLength(value);
            Class<?> component = declaredType.isArray() ? declaredType.getComponentType() : type.getComponentType();
            for (int i = 0; i < length; i++) {
                write(sb, tag, component, Array.get(value, i));
            }
        } else if (value instanceof ManagedObjectReference) {
            ManagedObjectReference mor = (ManagedObjectReference) value;
            sb.append('<').append(tag);
            if (declaredType != ManagedObjectReference.class) {
                sb.append(" xsi:type=\"ManagedObjectReference\"");
            }
            sb.append(" type=\"").append(mor.getType()).append("\">").append(escape(mor.getVal())).append("</").append(tag).append('>');
        } else if (value instanceof String || value instanceof Number || value instanceof Boolean) {
            sb.append('<').append(tag);
            if (!declaredType.isPrimitive() && declaredType != type) {
                sb.append(" xsi:type=\"").append(xsdType(value)).append('"');
            }
            sb.append('>').append(escape(String.valueOf(value))).append("</").append(tag).append('>');
        } else if (value instanceof Calendar) {
            sb.append('<').append(tag);
            if (declaredType != Calendar.class) {
                sb.append(" xsi:type=\"xsd:dateTime\"");
            }
            // Instant.toString always gives UTC with a trailing Z, so the calendar's own time zone
            // is dropped.
            sb.append('>').append(((Calendar) value).toInstant().toString()).append("</").append(tag).append('>');
        } else if (type.isEnum()) {
            sb.append('<').append(tag);
            if (declaredType != type) {
                sb.append(" xsi:type=\"").append(type.getSimpleName()).append('"');
            }
            sb.append('>').append(((Enum<?>) value).name()).append("</").append(tag).append('>');
        } else {
            sb.append('<').append(tag);
            if (declaredType != type) {
                sb.append(" xsi:type=\"").append(type.getSimpleName()).append('"');
            }
            sb.append('>');
            for (Field field : allFields(type)) {
                Object fieldValue;
                try {
                    fieldValue = field.get(value);
                } catch (IllegalAccessException e) {
                    continue;
                }
                // A primitive field that is false or zero is left out, so such a value never
                // appears in the XML.
                if (fieldValue == null || isDefaultPrimitive(field, fieldValue)) {
                    continue;
                }
                String name = field.getName().startsWith("_") ? field.getName().substring(1) : field.getName();
                write(sb, name, field.getType(), fieldValue);
            }
            sb.append("</").append(tag).append('>');
        }
    }

    private static boolean isDefaultPrimitive(Field field, Object value) {
        if (!field.getType().isPrimitive()) {
            return false;
        }
        return Boolean.FALSE.equals(value) || (value instanceof Number && ((Number) value).doubleValue() == 0);
    }

    private static List<Field> allFields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        if (type.getSuperclass() != null && type.getSuperclass() != Object.class) {
            fields.addAll(allFields(type.getSuperclass()));
        }
        for (Field field : type.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            if (Modifier.isPublic(modifiers) && !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)) {
                fields.add(field);
            }
        }
        return fields;
    }

    private static String xsdType(Object value) {
        if (value instanceof String) {
            return "xsd:string";
        } else if (value instanceof Integer) {
            return "xsd:int";
        } else if (value instanceof Long) {
            return "xsd:long";
        } else if (value instanceof Short) {
            return "xsd:short";
        } else if (value instanceof Byte) {
            return "xsd:byte";
        } else if (value instanceof Float) {
            return "xsd:float";
        } else if (value instanceof Double) {
            return "xsd:double";
        }
        return "xsd:boolean";
    }

    static String escape(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // ---- reading requests

    static List<Element> children(Element parent, String localName) {
        List<Element> result = new ArrayList<>();
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element && localName.equals(node.getLocalName())) {
                result.add((Element) node);
            }
        }
        return result;
    }

    static Element child(Element parent, String localName) {
        List<Element> children = children(parent, localName);
        return children.isEmpty() ? null : children.get(0);
    }

    static String text(Element parent, String localName) {
        Element child = child(parent, localName);
        return child == null ? null : child.getTextContent().trim();
    }

    static ManagedObjectReference mor(Element element) {
        if (element == null) {
            return null;
        }
        ManagedObjectReference mor = new ManagedObjectReference();
        mor.setType(element.getAttribute("type"));
        mor.setVal(element.getTextContent().trim());
        return mor;
    }

    static PropertyFilterSpec filterSpec(Element element) {
        PropertyFilterSpec spec = new PropertyFilterSpec();
        List<PropertySpec> propertySpecs = new ArrayList<>();
        for (Element propSet : children(element, "propSet")) {
            PropertySpec propertySpec = new PropertySpec();
            propertySpec.setType(text(propSet, "type"));
            propertySpec.setAll(Boolean.valueOf(text(propSet, "all")));
            List<String> paths = new ArrayList<>();
            for (Element path : children(propSet, "pathSet")) {
                paths.add(path.getTextContent().trim());
            }
            propertySpec.setPathSet(paths.toArray(new String[0]));
            propertySpecs.add(propertySpec);
        }
        spec.setPropSet(propertySpecs.toArray(new PropertySpec[0]));
        List<ObjectSpec> objectSpecs = new ArrayList<>();
        for (Element objectSet : children(element, "objectSet")) {
            ObjectSpec objectSpec = new ObjectSpec();
            objectSpec.setObj(mor(child(objectSet, "obj")));
            objectSpec.setSkip(Boolean.valueOf(text(objectSet, "skip")));
            objectSpec.setSelectSet(selectionSpecs(objectSet));
            objectSpecs.add(objectSpec);
        }
        spec.setObjectSet(objectSpecs.toArray(new ObjectSpec[0]));
        return spec;
    }

    private static SelectionSpec[] selectionSpecs(Element parent) {
        List<SelectionSpec> specs = new ArrayList<>();
        for (Element selectSet : children(parent, "selectSet")) {
            String xsiType = selectSet.getAttributeNS(XSI, "type");
            if (xsiType.contains(":")) {
                xsiType = xsiType.substring(xsiType.indexOf(':') + 1);
            }
            // A selectSet with a path child is read as a TraversalSpec even without xsi:type. A
            // prefix such as vim25: is stripped from xsi:type first.
            if ("TraversalSpec".equals(xsiType) || child(selectSet, "path") != null) {
                TraversalSpec traversal = new TraversalSpec();
                traversal.setName(text(selectSet, "name"));
                traversal.setType(text(selectSet, "type"));
                traversal.setPath(text(selectSet, "path"));
                traversal.setSkip(Boolean.valueOf(text(selectSet, "skip")));
                traversal.setSelectSet(selectionSpecs(selectSet));
                specs.add(traversal);
            } else {
                SelectionSpec selection = new SelectionSpec();
                selection.setName(text(selectSet, "name"));
                specs.add(selection);
            }
        }
        return specs.toArray(new SelectionSpec[0]);
    }
}
