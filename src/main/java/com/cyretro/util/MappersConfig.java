/*
 * Builds a JSON summary of a user's flood-preparedness answers from the app's SharedPreferences
 * files, and keeps the signed-in user's profile fields on the Application object. checkForPref
 * seeds the before-flood checklist file with every item unchecked when that file is absent.
 * generateJSON then reads family members, external contacts, useful numbers and each checklist
 * file, turning every true flag into its localized label. Each reader returns labels joined as
 * "label, ", and deleteComma cuts the final comma, so each JSON field is a comma-separated list.
 * Of the profile fields, only email goes into the JSON.
 */
package com.cyretro.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.cyretro.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Extends Application so that getSharedPreferences, getResources and getFilesDir resolve against
 * the app's own context and private storage.
 */
public class MappersConfig extends Application {

    private static final String PREFS_FILE_NAME_USEFUL_NUMBERS_INFO = "UsefulNumbersInfo";
    /**
     * checkForPref tests for this file by the literal path shared_prefs/BeforeFloodChecks.xml, so
     * this name and that path must stay in step.
     */
    private static final String PREFS_FILE_NAME_BEFORE_FLOOD_CHECKS = "BeforeFloodChecks";

    // Keys for the before-flood checks
    private static final String KEY_PREPAREDNESS_KIT = "PreparednessKit";
    /**
     * These twelve keys are seeded as false by generatePreferences and read in the same order by
     * populateAwareness, where key n maps to label txt_beforefloodchkn.
     */
    private static final String KEY_PREPARE_DRINKING_BOTTLES = "DrinkingBottles";
    private static final String KEY_PREPARE_PLASTIC_BOTTLES_SINKS = "PlasticBottles";
    private static final String KEY_HIGHER_GROUNDS = "HigherGrounds";
    private static final String KEY_STAY_CONNECTED = "StayConnected";
    private static final String KEY_TURN_OFF_POWER = "TurnPowerOff";
    private static final String KEY_CAR_FULL_TANK = "FullTankCar";
    private static final String KEY_UNSTABLE_EQUIPMENT = "UnstableEquipment";
    private static final String KEY_BRING = "BringFirst";
    private static final String KEY_PREP_DETAIL = "PrepareDetail";
    private static final String KEY_CONTROL_INSURANCE = "ControlInsurance";
    private static final String KEY_CHECK_PUBLIC = "CheckPublic";

    // Preference key constants
    public static final String PREFS_FILE_NAME_EMERGENCY_MESSAGE = "EmergencyMessage";
    public static final String PREFS_FILE_NAME_USER_INFO = "UserInfo";
    public static final String PREFS_KEY_PRIVACY_SETTINGS = "PrivacySettings";
    public static final String PREFS_KEY_FIRST_NAME = "FirstName";
    public static final String PREFS_KEY_LAST_NAME = "LastName";
    public static final String PREFS_KEY_EMAIL = "EmailAddress";
    public static final String PREFS_KEY_MOBILE_NUMBER = "MobileNumber";
    /**
     * Both files store numbered entries under FAMILY_MEMBERS_KEY or EXTERNAL_CONTACTS_KEY plus 1,
     * 2, 3 and so on; see the readers below.
     */
    private static final String PREFS_EXTERNAL_CONTACTS = "ExternalContactsInfo";
    private static final String PREFS_FAMILY_MEMBERS = "FamilyMembersInfo";

    public static final String PREFS_KEY_PARTICIPATION_COMPLETE = "ParticipationState";

    public boolean backFromRegistration = false;
    public boolean participationState = false;

    private ArrayList<String> familyMemebers = new ArrayList<String>();
    private ArrayList<String> externalContacts = new ArrayList<String>();
    /**
     * Both lists are null until LoadNumbersFromPrefs runs, so generateJSON calls it before looping
     * over usefulContactsList.
     */
    private ArrayList<String> usefulNumbersList, usefulContactsList;

    /**
     * Holds the same file name as PREFS_FILE_NAME_ENERGY_KIT, so PopulateFoodWater and
     * PopulateEnergyKit read one file, each checking only its own keys.
     */
    private static final String PREFS_FILE_NAME_FOOD_WATER = "EnergyKit";

    private static final String PREFS_FILE_NAME_MEDICATION = "MedicationAndSanitationInfo";
    private static final String KEY_MEDICATION = "Medication";
    private static final String KEY_BASIC_MEDICAL_ITEMS = "BasicMedicalStaffItems";
    private static final String KEY_FIRST_AID_KIT = "FirstAidKit";
    private static final String KEY_PERSONAL_HYGIENE = "PersonalHygiene";
    private static final String KEY_BABY_SUPPLIES = "BabySupplies";
    private static final String KEY_INSECT_REPELLENT = "InsectRepellent";

    private static final String PREFS_FILE_NAME_PET_SUPPLIES = "PetSupplies";
    private static final String PREFS_FILE_NAME_ENERGY_KIT = "EnergyKit";
    private static final String PREFS_FILE_NAME_DOCUMENTS_KEYS = "DocumentsAndKeys";
    private static final String PREFS_FILE_NAME_CLOTHES = "Clothes";
    private static final String PREFS_FILE_NAME_GENERAL = "General";
    private static final String PREFS_FILE_NAME_INSURANCE = "InsuranceCover";

    /**
     * Entry n is read under the prefix plus n, e.g. FamilyMember-3, for n from 1 to the number of
     * entries in the file.
     */
    private static final String FAMILY_MEMBERS_KEY = "FamilyMember-";
    private static final String EXTERNAL_CONTACTS_KEY = "ExternalContact-";
    private String email = "";
    private String usertype = "";
    private String firstName = "";
    private String lastName = "";
    private String mobileNumber = "";

    /**
     * Scratch buffer that deleteComma replaces on every call; nothing else in this class reads it.
     */
    private StringBuffer sb;

    private static final String KEY_FOOD_BOWL = "FoodBowl";
    private static final String KEY_COLLAR = "Collar";

    private static final String KEY_COPIES_MOBILE = "MobileChargers";
    private static final String KEY_COPIES_DOCS = "Docs";
    private static final String KEY_COPIES_KEYS = "CarHouseKeys";

    private static final String KEY_EXTRA_CASH = "ExtraCash";
    private static final String KEY_CAMERA_PHOTOS = "Camera";

    private static final String KEY_GAS = "Gass";
    private static final String KEY_GENERATOR = "Generator";
    private static final String KEY_BATTERY = "Battery";
    private static final String KEY_FLASH_LIGHT = "FlashLight";

    private static final String KEY_SHOES = "Shoes";
    private static final String KEY_RAIN_GEAR = "RainGear";
    private static final String KEY_BLANKETS = "Blankets";

    private static final String KEY_WATER = "Water";
    private static final String KEY_FOOD = "Food";

    /**
     * LoadInsuranceData checks these keys in the order DamageRecords, CompanyDetails,
     * ClaimDocuments, Insurance4, Insurance5, Insurance6, which map to txt_insurance1 through
     * txt_insurance6.
     */
    private static final String KEY_INSURANCE4 = "Insurance4";
    private static final String KEY_INSURANCE6 = "Insurance6";
    private static final String KEY_INSURANCE5 = "Insurance5";
    private static final String KEY_COMPANY_DETAILS = "CompanyDetails";
    private static final String KEY_CLAIM_DOCUMENTS = "ClaimDocuments";
    private static final String KEY_DAMAGE_RECORDS = "DamageRecords";

    public String getEmail() {
        return this.email;
    }

    /**
     * There is no null check; a null email leaves loginemail out of the JSON, because
     * JSONObject.put with a null value removes the key.
     */
    public void setEmail(String email) {
        this.email = email;
    }

    public String getUsertype() {
        return this.usertype;
    }

    public void setUsertype(String usertype) {
        this.usertype = usertype;
    }

    public String getFirstName() {
        return this.firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return this.lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getMobileNumber() {
        return this.mobileNumber;
    }

    public void setMobileNumber(String mobileNumber) {
        this.mobileNumber = mobileNumber;
    }

    /**
     * Seeds the checklist only when its XML file is missing. The file sits in shared_prefs under
     * the app data directory, which is the parent of getFilesDir(). When the file exists nothing
     * is written, so saved answers are kept.
     */
    public void checkForPref() {
        File f = new File(getFilesDir().getParentFile(), "shared_prefs/BeforeFloodChecks.xml");
        if (!f.exists()) {
            // The literal name equals PREFS_FILE_NAME_BEFORE_FLOOD_CHECKS, so this writes the same
            // file that populateAwareness reads.
            SharedPreferences sp = this.getSharedPreferences("BeforeFloodChecks", MODE_PRIVATE);
            SharedPreferences.Editor ed = sp.edit();
            generatePreferences(ed);
        }

    }

    /**
     * Writing all twelve keys means populateAwareness later finds each one, so no items.get call
     * returns null for this file.
     */
    private void generatePreferences(SharedPreferences.Editor editor) {
        editor.putBoolean(KEY_PREPAREDNESS_KIT, false);
        editor.putBoolean(KEY_PREPARE_DRINKING_BOTTLES, false);
        editor.putBoolean(KEY_PREPARE_PLASTIC_BOTTLES_SINKS, false);
        editor.putBoolean(KEY_HIGHER_GROUNDS, false);
        editor.putBoolean(KEY_STAY_CONNECTED, false);
        editor.putBoolean(KEY_TURN_OFF_POWER, false);
        editor.putBoolean(KEY_CAR_FULL_TANK, false);
        editor.putBoolean(KEY_UNSTABLE_EQUIPMENT, false);
        editor.putBoolean(KEY_BRING, false);
        editor.putBoolean(KEY_PREP_DETAIL, false);
        editor.putBoolean(KEY_CONTROL_INSURANCE, false);
        editor.putBoolean(KEY_CHECK_PUBLIC, false);

        // commit writes synchronously, so a read straight after checkForPref already sees the
        // seeded keys.
        editor.commit();
    }

    /**
     * Returns {"mappers": {...}} with up to nine string fields, each empty when nothing applies.
     * If a step inside the try throws, the exception is swallowed and the returned holder stays
     * empty. The contact and number readers run before the try, so anything they throw reaches the
     * caller.
     */
    public JSONObject generateJSON() {
        JSONObject holder = new JSONObject();

        // collect data
        ReadFamilyMembersFromPreferences();
        ReadExternalContactsFromPreferences();
        LoadNumbersFromPrefs();
        LoadInsuranceData();

        String medication = PopulateMedications();
        String foodwater = PopulateFoodWater();
        String energyKit = PopulateEnergyKit();
        String petSupplies = PopulatePetSupplies();
        String docs = PopulateDocs();
        String clothes = PopulateClothes();
        String general = PopulateGeneral();

        // The concatenation order below sets the label order in floodequipment: medication, food
        // and water, energy, pets, documents, clothes, general. Each part already ends in ", ", so
        // no separator is added here.
        String prepKit = "";

        if (!medication.equalsIgnoreCase("")) {
            prepKit = prepKit + medication;
        }
        if (!foodwater.equalsIgnoreCase("")) {
            prepKit = prepKit + foodwater;
        }
        if (!energyKit.equalsIgnoreCase("")) {
            prepKit = prepKit + energyKit;
        }
        if (!petSupplies.equalsIgnoreCase("")) {
            prepKit = prepKit + petSupplies;
        }
        if (!docs.equalsIgnoreCase("")) {
            prepKit = prepKit + docs;
        }
        if (!clothes.equalsIgnoreCase("")) {
            prepKit = prepKit + clothes;
        }
        if (!general.equalsIgnoreCase("")) {
            prepKit = prepKit + general;
        }

        // deleteComma runs once on the joined string and removes only the last comma; for example
        // "Water, Torch, " becomes "Water, Torch".
        if (!prepKit.equalsIgnoreCase("")) {
            prepKit = deleteComma(prepKit);
        }


        try {
            String strFamilyMembers = "";
            // Empty entries are skipped so they leave no ", , " gaps. Whitespace-only entries are
            // not equal to "" and are kept.
            for (int i = 0; i < familyMemebers.size(); i++) {
                if (!familyMemebers.get(i).equalsIgnoreCase("")) {
                    strFamilyMembers = strFamilyMembers + familyMemebers.get(i) + ", ";
                }
            }

            if (!strFamilyMembers.equalsIgnoreCase("")) {
                // Trimming first drops the trailing space, so the one-character cut removes the
                // comma: "Ann, Bob, " becomes "Ann, Bob," and then "Ann, Bob".
                strFamilyMembers = deleteComma(strFamilyMembers.trim());
            }

            // External Contacts
            String strExternalContacts = "";
            // External contacts keep the leading space left by split. Entries " Ann" and " Bob"
            // build " Ann,  Bob, ", which ends as "Ann,  Bob" with the inner double space kept.
            for (int i = 0; i < externalContacts.size(); i++) {
                if (!externalContacts.get(i).equalsIgnoreCase("")) {
                    strExternalContacts = strExternalContacts + externalContacts.get(i) + ", ";
                }
            }

            if (!strExternalContacts.equalsIgnoreCase("")) {
                strExternalContacts = deleteComma(strExternalContacts.trim());
            }

            // Useful Contacts
            String strUsefulNumbers = "";
            // The list holds one entry per item of R.array.numbers, with "" for slots never saved,
            // so unsaved slots drop out here.
            for (int i = 0; i < usefulContactsList.size(); i++) {
                if (!usefulContactsList.get(i).equalsIgnoreCase("")) {
                    strUsefulNumbers = strUsefulNumbers + usefulContactsList.get(i) + ", ";
                }
            }

            if (!strUsefulNumbers.equalsIgnoreCase("")) {
                strUsefulNumbers = deleteComma(strUsefulNumbers.trim());
            }

            // The insurance, awareness and warning-code strings each end in ", " when not empty
            // and are cut the same way below.
            String insuraceData = LoadInsuranceData();
            String awarenessData = populateAwareness();
            String warningCodes = populateWarningCodes();

            if (!insuraceData.equalsIgnoreCase("")) {
                insuraceData = deleteComma(insuraceData);
            }

            if (!awarenessData.equalsIgnoreCase("")) {
                awarenessData = deleteComma(awarenessData);
            }
            if (!warningCodes.equalsIgnoreCase("")) {
                warningCodes = deleteComma(warningCodes);
            }

            JSONObject jsonDamages = new JSONObject();

            jsonDamages.put("loginemail", email);
            jsonDamages.put("awareness", awarenessData);
            jsonDamages.put("familymembers", strFamilyMembers);
            jsonDamages.put("externalcontacts", strExternalContacts);
            jsonDamages.put("usefulnumbers", strUsefulNumbers);
            jsonDamages.put("floodequipment", prepKit);
            jsonDamages.put("insurancecover", insuraceData);
            // Reads the single TurnPowerOff flag directly. When it is true, the value is the
            // txt_beforefloodchk6 label that populateAwareness also puts into awareness; otherwise
            // it is "". getBoolean throws ClassCastException if the key holds a non-boolean, and
            // the catch then returns an empty holder.
            jsonDamages.put("turnoffsupplier", getSharedPreferences(PREFS_FILE_NAME_BEFORE_FLOOD_CHECKS, MODE_PRIVATE)
                    .getBoolean(KEY_TURN_OFF_POWER, false) ? getResources().getString(R.string.txt_beforefloodchk6) : "");
            jsonDamages.put("warningcodes", warningCodes);

            // Only this line gives holder any content, so an exception anywhere above it in the
            // try yields {}.
            holder.put("mappers", jsonDamages);

        } catch (Exception ex) {

        }

        return holder;
    }

    /**
     * Trims the input, then deletes exactly its last character, whatever that is; callers pass
     * strings ending in ", ", so the cut removes the comma. The input needs at least one non-space
     * character. For "", start is -1 and StringBuffer.delete throws
     * StringIndexOutOfBoundsException. Each call logs the trimmed input at verbose level under the
     * tag MAPPERS.
     */
    private String deleteComma(String value) {
        String s = value.trim().toString();

        Log.v("MAPPERS", "" + s);
        sb = new StringBuffer(s);
        int start = s.length() - 1;
        // Deletes the range [length-1, length): for "a," the length is 2 and start is 1, leaving
        // "a".
        sb = sb.delete(start, s.length());
        return sb.toString();
    }

    /**
     * Returns the labels of true flags, each followed by ", ", or "" when the file has no entries.
     * Boolean.valueOf on the stored text is true only for "true", ignoring case. A missing key
     * makes items.get return null and toString throw, and the catch then returns the labels
     * gathered before that key.
     */
    private String PopulateMedications() {

        String value = "";
        try {
            SharedPreferences sp = this.getSharedPreferences(PREFS_FILE_NAME_MEDICATION, MODE_PRIVATE);
            Map<String, ?> items = sp.getAll();

            if (items.size() > 0) {
                // Check order, not key declaration order, sets the output order: basic medical
                // items come before medication.
                if (Boolean.valueOf(items.get(KEY_BASIC_MEDICAL_ITEMS).toString())) {
                    value = getResources().getString(R.string.txt_medicalstaff) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_MEDICATION).toString())) {
                    value = value + getResources().getString(R.string.txt_medication) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_FIRST_AID_KIT).toString())) {
                    value = value + getResources().getString(R.string.txt_firstaid) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_PERSONAL_HYGIENE).toString())) {
                    value = value + getResources().getString(R.string.txt_hygiene) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_BABY_SUPPLIES).toString())) {
                    value = value + getResources().getString(R.string.txt_baby) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_INSECT_REPELLENT).toString())) {
                    value = value + getResources().getString(R.string.txt_repellent) + ", ";
                }
            }
        } catch (Exception ex) {

        }

        return value;
    }

    /**
     * Looks for Water and Food in the EnergyKit file. If either key is absent there, the catch
     * ends the method with whatever labels were already gathered.
     */
    private String PopulateFoodWater() {

        String value = "";
        try {
            SharedPreferences sp = this.getSharedPreferences(PREFS_FILE_NAME_FOOD_WATER, MODE_PRIVATE);
            Map<String, ?> items = sp.getAll();

            if (items.size() > 0) {
                if (Boolean.valueOf(items.get(KEY_WATER).toString())) {
                    value = getResources().getString(R.string.txt_foodwater1) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_FOOD).toString())) {
                    value = value + getResources().getString(R.string.txt_foodwater2) + ", ";
                }
            }
        } catch (Exception ex) {

        }

        return value;
    }

    /**
     * Checks battery, flashlight, generator and gas in that order, mapping them to txt_enegrykit1
     * through txt_enegrykit4 in the same file PopulateFoodWater reads.
     */
    private String PopulateEnergyKit() {

        String value = "";
        try {
            SharedPreferences sp = this.getSharedPreferences(PREFS_FILE_NAME_ENERGY_KIT, MODE_PRIVATE);
            Map<String, ?> items = sp.getAll();

            if (items.size() > 0) {
                if (Boolean.valueOf(items.get(KEY_BATTERY).toString())) {
                    value = getResources().getString(R.string.txt_enegrykit1) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_FLASH_LIGHT).toString())) {
                    value = value + getResources().getString(R.string.txt_enegrykit2) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_GENERATOR).toString())) {
                    value = value + getResources().getString(R.string.txt_enegrykit3) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_GAS).toString())) {
                    value = value + getResources().getString(R.string.txt_enegrykit4) + ", ";
                }
            }
        } catch (Exception ex) {

        }

        return value;
    }

    /**
     * Collar is checked before food bowl, so txt_pet1 always comes first when both are true.
     */
    private String PopulatePetSupplies() {

        String value = "";
        try {
            SharedPreferences sp = this.getSharedPreferences(PREFS_FILE_NAME_PET_SUPPLIES, MODE_PRIVATE);
            Map<String, ?> items = sp.getAll();

            if (items.size() > 0) {
                if (Boolean.valueOf(items.get(KEY_COLLAR).toString())) {
                    value = getResources().getString(R.string.txt_pet1) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_FOOD_BOWL).toString())) {
                    value = value + getResources().getString(R.string.txt_pet2) + ", ";
                }
            }
        } catch (Exception ex) {

        }

        return value;
    }

    /**
     * Order is document copies, mobile chargers, then keys, mapping to txt_docs1 through
     * txt_docs3.
     */
    private String PopulateDocs() {

        String value = "";
        try {
            SharedPreferences sp = this.getSharedPreferences(PREFS_FILE_NAME_DOCUMENTS_KEYS, MODE_PRIVATE);
            Map<String, ?> items = sp.getAll();

            if (items.size() > 0) {
                if (Boolean.valueOf(items.get(KEY_COPIES_DOCS).toString())) {
                    value = getResources().getString(R.string.txt_docs1) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_COPIES_MOBILE).toString())) {
                    value = value + getResources().getString(R.string.txt_docs2) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_COPIES_KEYS).toString())) {
                    value = value + getResources().getString(R.string.txt_docs3) + ", ";
                }
            }
        } catch (Exception ex) {

        }

        return value;
    }

    /**
     * Order is shoes, rain gear, then blankets, mapping to txt_dress1 through txt_dress3.
     */
    private String PopulateClothes() {

        String value = "";
        try {
            SharedPreferences sp = this.getSharedPreferences(PREFS_FILE_NAME_CLOTHES, MODE_PRIVATE);
            Map<String, ?> items = sp.getAll();

            if (items.size() > 0) {
                if (Boolean.valueOf(items.get(KEY_SHOES).toString())) {
                    value = getResources().getString(R.string.txt_dress1) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_RAIN_GEAR).toString())) {
                    value = value + getResources().getString(R.string.txt_dress2) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_BLANKETS).toString())) {
                    value = value + getResources().getString(R.string.txt_dress3) + ", ";
                }
            }
        } catch (Exception ex) {

        }

        return value;
    }

    /**
     * Order is extra cash, then camera, mapping to txt_general1 and txt_general2.
     */
    private String PopulateGeneral() {

        String value = "";
        try {
            SharedPreferences sp = this.getSharedPreferences(PREFS_FILE_NAME_GENERAL, MODE_PRIVATE);
            Map<String, ?> items = sp.getAll();

            if (items.size() > 0) {
                if (Boolean.valueOf(items.get(KEY_EXTRA_CASH).toString())) {
                    value = getResources().getString(R.string.txt_general1) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_CAMERA_PHOTOS).toString())) {
                    value = value + getResources().getString(R.string.txt_general2) + ", ";
                }
            }
        } catch (Exception ex) {

        }

        return value;
    }

    /**
     * Clears the list before refilling it, so repeated generateJSON calls do not duplicate
     * entries. Keys must run from FamilyMember-1 to FamilyMember-n, where n is the file's entry
     * count. With entries 1 and 3 only, key 2 returns null and toString throws
     * NullPointerException. A value with no '.' yields a one-element array, so arr[1] throws.
     * Neither exception is caught here.
     */
    private void ReadFamilyMembersFromPreferences() {
        familyMemebers.clear();
        SharedPreferences sp = this.getSharedPreferences(PREFS_FAMILY_MEMBERS, MODE_PRIVATE);
        Map<String, ?> items = sp.getAll();
        for (int i = 0; i < items.size(); i++) {
            int index = i + 1;
            String key = FAMILY_MEMBERS_KEY + index;
            // split takes a regex, hence the escaped dot. All the text after the first '.' is kept,
            // e.g. "1. Dr. Ann" -> "Dr. Ann".
            final String[] arr = items.get(key).toString().split("\\.", 2);
            familyMemebers.add(arr[1].trim());
        }
    }

    /**
     * Uses the same key scheme and has the same failure cases as the family reader, but arr[1] is
     * not trimmed, so "2. Bob" yields " Bob".
     */
    private void ReadExternalContactsFromPreferences() {
        externalContacts.clear();
        SharedPreferences sp = this.getSharedPreferences(PREFS_EXTERNAL_CONTACTS, MODE_PRIVATE);

        Map<String, ?> items = sp.getAll();
        for (int i = 0; i < items.size(); i++) {
            int index = i + 1;
            String key = EXTERNAL_CONTACTS_KEY + index;
            final String[] arr = items.get(key).toString().split("\\.", 2);
            externalContacts.add(arr[1]);
        }
    }

    /**
     * Uses only the length of R.array.numbers. For a five-item array it reads UsefulNumbers1 to
     * UsefulNumbers5 from UsefulNumbersInfo and stores "" for unsaved keys, so positions line up
     * with the array. Both lists are replaced on each call.
     */
    private void LoadNumbersFromPrefs() {

        String[] arr = getResources().getStringArray(R.array.numbers);
        usefulNumbersList = new ArrayList<String>();
        for (int i = 0; i < arr.length; i++) {
            usefulNumbersList.add(arr[i]);
        }

        usefulContactsList = new ArrayList<String>();
        SharedPreferences sp = this.getSharedPreferences(PREFS_FILE_NAME_USEFUL_NUMBERS_INFO, MODE_PRIVATE);
        String key = "UsefulNumbers";
        for (int i = 0; i < usefulNumbersList.size(); i++) {
            int index = i + 1;
            // getString throws ClassCastException if a key holds a non-string; this method has no
            // catch, so that exception reaches generateJSON's caller.
            usefulContactsList.add(sp.getString(key + index, ""));
        }
    }

    /**
     * Returns the insurance labels in the key order shown, each followed by ", ", or "" for an
     * empty file. A missing key stops the scan through the catch.
     */
    private String LoadInsuranceData() {
        String value = "";
        try {
            SharedPreferences sp = this.getSharedPreferences(PREFS_FILE_NAME_INSURANCE, MODE_PRIVATE);
            Map<String, ?> items = sp.getAll();

            if (items.size() > 0) {
                if (Boolean.valueOf(items.get(KEY_DAMAGE_RECORDS).toString())) {
                    value = getResources().getString(R.string.txt_insurance1) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_COMPANY_DETAILS).toString())) {
                    value = value + getResources().getString(R.string.txt_insurance2) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_CLAIM_DOCUMENTS).toString())) {
                    value = value + getResources().getString(R.string.txt_insurance3) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_INSURANCE4).toString())) {
                    value = value + getResources().getString(R.string.txt_insurance4) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_INSURANCE5).toString())) {
                    value = value + getResources().getString(R.string.txt_insurance5) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_INSURANCE6).toString())) {
                    value = value + getResources().getString(R.string.txt_insurance6) + ", ";
                }
            }
        } catch (Exception ex) {

        }

        return value;
    }

    /**
     * Label n comes from txt_beforefloodchkn, in the key order that generatePreferences seeds. A
     * freshly seeded file has every key set to false, so it yields "" without an exception.
     */
    private String populateAwareness() {
        String value = "";

        try {
            SharedPreferences sp = this.getSharedPreferences(PREFS_FILE_NAME_BEFORE_FLOOD_CHECKS, MODE_PRIVATE);
            Map<String, ?> items = sp.getAll();

            if (items.size() > 0) {
                if (Boolean.valueOf(items.get(KEY_PREPAREDNESS_KIT).toString())) {
                    value = value + getResources().getString(R.string.txt_beforefloodchk1) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_PREPARE_DRINKING_BOTTLES).toString())) {
                    value = value + getResources().getString(R.string.txt_beforefloodchk2) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_PREPARE_PLASTIC_BOTTLES_SINKS).toString())) {
                    value = value + getResources().getString(R.string.txt_beforefloodchk3) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_HIGHER_GROUNDS).toString())) {
                    value = value + getResources().getString(R.string.txt_beforefloodchk4) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_STAY_CONNECTED).toString())) {
                    value = value + getResources().getString(R.string.txt_beforefloodchk5) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_TURN_OFF_POWER).toString())) {
                    value = value + getResources().getString(R.string.txt_beforefloodchk6) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_CAR_FULL_TANK).toString())) {
                    value = value + getResources().getString(R.string.txt_beforefloodchk7) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_UNSTABLE_EQUIPMENT).toString())) {
                    value = value + getResources().getString(R.string.txt_beforefloodchk8) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_BRING).toString())) {
                    value = value + getResources().getString(R.string.txt_beforefloodchk9) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_PREP_DETAIL).toString())) {
                    value = value + getResources().getString(R.string.txt_beforefloodchk10) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_CONTROL_INSURANCE).toString())) {
                    value = value + getResources().getString(R.string.txt_beforefloodchk11) + ", ";
                }
                if (Boolean.valueOf(items.get(KEY_CHECK_PUBLIC).toString())) {
                    value = value + getResources().getString(R.string.txt_beforefloodchk12) + ", ";
                }
            }
        } catch (Exception ex) {
            // This is the only reader that logs what it catches; the others return their partial
            // result silently.
            Log.v("MAPPERS", "MappersConfig Exception: " + ex.toString());
        }

        return value;
    }

    /**
     * Reads the WarningCodes file by literal name and literal keys. Its last four flags reuse the
     * txt_beforefloodchk9 to txt_beforefloodchk12 labels, so the same text can appear in both
     * awareness and warningcodes. A missing key ends the scan silently through the catch.
     */
    private String populateWarningCodes() {
        String value = "";
        try {
            SharedPreferences sp = this.getSharedPreferences("WarningCodes", MODE_PRIVATE);
            Map<String, ?> items = sp.getAll();

            if (items.size() > 0) {

                if (Boolean.valueOf(items.get("FloodPlan").toString())) {
                    value = value + getResources().getString(R.string.txt_floodalertdesc3) + ", ";
                }
                if (Boolean.valueOf(items.get("PrimaryNeed").toString())) {
                    value = value + getResources().getString(R.string.txt_floodalertdesc4) + ", ";
                }
                if (Boolean.valueOf(items.get("FloodEquipment").toString())) {
                    value = value + getResources().getString(R.string.txt_beforefloodchk9) + ", ";
                }
                if (Boolean.valueOf(items.get("PrepKit").toString())) {
                    value = value + getResources().getString(R.string.txt_beforefloodchk10) + ", ";
                }
                if (Boolean.valueOf(items.get("FloodProtection").toString())) {
                    value = value + getResources().getString(R.string.txt_beforefloodchk11) + ", ";
                }
                if (Boolean.valueOf(items.get("Supplies").toString())) {
                    value = value + getResources().getString(R.string.txt_beforefloodchk12) + ", ";
                }
            }
        } catch (Exception ex) {

        }

        return value;
    }
}
