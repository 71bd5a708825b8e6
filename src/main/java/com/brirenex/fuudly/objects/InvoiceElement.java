/*
 * Holds invoice details parsed from JSON, reading every absent field as an empty string so that no
 * field is null after parsing. Helper methods derive display values: getName picks either the
 * person's first and last name or the company title according to the customer type, getFullAddress
 * joins the address parts, and the boolean checks compare the customer type, document type and
 * nation with the constants in the nested classes.
 */
package com.brirenex.fuudly.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class InvoiceElement extends GenericObject {


    public static final String CUSTOMER_TYPE = "customer_type";
    public static final String NATION = "nation";
    public static final String TITLE = "title";
    public static final String ADDRESS = "address";
    public static final String CITY = "city";
    public static final String ADDRESS_ZONE = "address_zone";
    public static final String ADDRESS_CODE = "address_code";
    public static final String DOCUMENT_TYPE = "document_type";
    public static final String DOCUMENT_CODE = "document_code";
    public static final String EMAIL = "email";
    public static final String FIRST_NAME = "first_name";
    public static final String LAST_NAME = "last_name";

    public String customer_type;
    public String nation;
    public String title;
    public String address;
    public String city;
    public String address_zone;
    public String address_code;
    public String document_type;
    public String document_code;
    public String email;
    public String first_name;
    public String last_name;

    public InvoiceElement(String _id) {
        super(_id);
    }

    public InvoiceElement(JSONObject json) throws JSONException {
        super(json);
        customer_type = json.optString(CUSTOMER_TYPE, "");
        nation = json.optString(NATION, "");
        title = json.optString(TITLE, "");
        address = json.optString(ADDRESS, "");
        city = json.optString(CITY, "");
        address_zone = json.optString(ADDRESS_ZONE, "");
        address_code = json.optString(ADDRESS_CODE, "");
        document_type = json.optString(DOCUMENT_TYPE, "");
        document_code = json.optString(DOCUMENT_CODE, "");
        email = json.optString(EMAIL, "");
        first_name = json.optString(FIRST_NAME, "");
        last_name = json.optString(LAST_NAME, "");

    }

    /**
     * For a PERSON with first name A and last name B this returns "A B"; a COMPANY returns its
     * title, and any other customer type gives an empty string.
     */
    public String getName() {
        if (CustomerType.PERSON.equals(customer_type))
            return first_name + " " + last_name;

        if (CustomerType.COMPANY.equals(customer_type))
            return title;
        return "";
    }

    /**
     * Joins the parts in a fixed pattern: address a, city c, zone z and nation n give "a - c, z,
     * n". Empty parts still leave their separators in place.
     */
    public String getFullAddress() {
        return address + " - " + city + ", " + address_zone + ", " + nation;
    }

    public boolean isCustomerPerson() {
        return CustomerType.PERSON.equals(customer_type);
    }

    public boolean hasIdentity() {
        return DocumentType.IDENTITY.equals(document_type);
    }

    /**
     * Matches only the exact value "Italia", so any other spelling or letter case counts as
     * another nation.
     */
    public boolean isItalian() {
        return Nation.IT.equals(nation);
    }


    public static class CustomerType {
        public static final String PERSON = "PERSON";
        public static final String COMPANY = "COMPANY";

        /**
         * Returns null for a value that is neither PERSON nor COMPANY.
         */
        public static String toString(String customerType) {
            switch (customerType) {
                case PERSON:
                    return "";
                case COMPANY:
                    return "";
            }
            return null;
        }
    }

    public static class DocumentType {
        public static final String IDENTITY = "IDENTITY";
        public static final String FISCAL_CODE = "FISCAL_CODE";
        public static final String PASSPORT = "PASSPORT";

    }

    public static class Nation {
        public static final String IT = "Italia";
        public static final String OTHER = "other";
    }
}
