/*
 * Country entry built once from a row and then only read through getters; its three fields are set
 * in the constructor and nowhere else.
 */
package solutions.safecom.securemessenger.search;

/**
 * One country of the country list: its name, dial code (without "+") and abbreviation.
 */
public class CountryModal {
    String countryName, countryCode, countryAbbr;

    public CountryModal(String countryName, String countryCode, String countryAbbr) {
        this.countryName = countryName;
        this.countryCode = countryCode;
        this.countryAbbr = countryAbbr;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getCountryAbbr() {
        return countryAbbr;
    }
}
