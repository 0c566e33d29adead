// Part of the stand-in for the app's backend (see Backend.java).
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;

import backend.Backend.Raw;
import backend.Backend.Req;
import backend.Backend.User;

/** Accounts: sign-up, password checks and resets, profile changes, images, panic contacts, SMS. */
final class Accounts {

    private final Backend b;

    Accounts(Backend b) {
        this.b = b;
        b.route("/signup/checkemail", r -> b.userByEmail(r.p("et_email")) != null ? "found" : "not");
        b.route("/signup/checkPhone", r -> byNationalPhone(r.p("et_phone")) != null ? "found" : "not");
        b.route("/signup/insertuser2", this::insertUser);
        b.route("/signup/change-password", this::changePasswordByEmail);
        b.route("/login/check-password", this::checkPassword);
        b.route("/login/change-email", this::changeEmail);
        b.route("/login/change-phone", this::changePhone);
        b.route("/login/change-username", this::changeUsername);
        b.route("/login/change-miles", this::changeMiles);
        b.route("/login/update-location-status", this::updateLocationStatus);
        b.route("/login/insert-token", this::insertToken);
        b.route("/login/get-panic-contacts", this::getPanicContacts);
        b.route("/login/save-panic-contacts", this::savePanicContacts);
        b.route("/creategroup/fetch-country-code", this::fetchCountryCode);
        b.route("/creategroup/dummy_progress_bar", r -> "success");
        b.route("/forgotpassword/checkemail", this::forgotByEmail);
        b.route("/forgotpassword/checkPhone", r -> Backend.result(byNationalPhone(r.p("phone")) != null ? "found" : "not"));
        b.route("/forgotpassword/changepassword", this::changePasswordByPhone);
        b.prefix("/forgotpassword/verifymail/", this::verifyMail);
        b.route("/deletemyaccount", this::deleteAccount);
        b.route("/uploadimage", this::uploadProfileImage);
        b.route("/uploadimage/group", this::uploadGroupImage);
        b.prefix("/images/", this::image);
        b.route("/sms/send", this::sms);
        b.route("/sms/send-international", this::sms);
    }

    /** The phone as the sign-up and reset screens send it: the national number alone. */
    private User byNationalPhone(String phone) {
        String n = Backend.digits(phone).replaceFirst("^0+", "");
        if (n.isEmpty()) {
            return null;
        }
        for (User u : b.users.values()) {
            if (Backend.digits(u.phone).replaceFirst("^0+", "").equals(n)) {
                return u;
            }
        }
        return b.userByPhone(phone);
    }

    /** Replies the new user's id alone, or "not inserted". */
    private Object insertUser(Req r) {
        String email = r.p("email"), phone = r.p("phone"), password = r.p("et_confirm_password");
        if (email.isEmpty() || phone.isEmpty() || password.isEmpty() || b.userByEmail(email) != null) {
            return "not inserted";
        }
        for (User other : b.users.values()) {
            if (Backend.phoneMatches(other, r.p("countrycode") + phone)) {
                return "not inserted";
            }
        }
        User u = new User();
        u.id = b.newId();
        u.email = email;
        u.phone = phone;
        u.username = r.p("username");
        u.password = password;
        u.countryCode = r.p("countrycode");
        u.miles = Integer.parseInt(r.p("miles"));
        u.locationSetting = !r.p("locationsetting").equalsIgnoreCase("false");
        u.lastSeen = Backend.now();
        b.users.put(u.id, u);
        return u.id;
    }

    /** "found" with the account's details (id, username, phone, countrycode, email), or "not". */
    private Object checkPassword(Req r) {
        User u = b.userByEmail(r.p("email"));
        if (u == null || !u.password.equals(r.p("password"))) {
            return Backend.result("not");
        }
        return Backend.obj("result", "found", "_id", u.id, "username", u.username, "phone", u.phone,
                "countrycode", u.countryCode, "email", u.email, "miles", u.miles,
                "locationsetting", String.valueOf(u.locationSetting));
    }

    private Object changePasswordByEmail(Req r) {
        User u = b.userByEmail(r.p("email"));
        if (u == null || r.p("password").isEmpty()) {
            return Backend.result("not");
        }
        u.password = r.p("password");
        return Backend.result("updated");
    }

    private Object changePasswordByPhone(Req r) {
        User u = byNationalPhone(r.p("phone"));
        if (u == null || r.p("password").isEmpty()) {
            return Backend.result("not");
        }
        u.password = r.p("password");
        u.resetToken = "";
        return Backend.result("updated");
    }

    private Object changeEmail(Req r) {
        User u = b.user(r.p("userId"));
        User owner = b.userByEmail(r.p("email"));
        if (u == null || r.p("email").isEmpty()) {
            return Backend.result("not");
        }
        if (owner != null && owner != u) {
            return Backend.result("already registered");
        }
        u.email = r.p("email");
        return Backend.result("updated");
    }

    private Object changePhone(Req r) {
        User u = b.user(r.p("userId"));
        if (u == null || r.p("phone").isEmpty()) {
            return Backend.result("not");
        }
        String cc = r.p("countrycode").isEmpty() || r.p("countrycode").equals("null") ? u.countryCode : r.p("countrycode");
        for (User other : b.users.values()) {
            if (other != u && Backend.phoneMatches(other, cc + r.p("phone"))) {
                return Backend.result("already registered");
            }
        }
        u.phone = r.p("phone");
        u.countryCode = cc;
        return Backend.result("updated");
    }

    private Object changeUsername(Req r) {
        User u = b.user(r.p("userId"));
        if (u == null || r.p("username").isEmpty()) {
            return Backend.result("not");
        }
        u.username = r.p("username");
        b.groups.renameMember(u);
        return Backend.result("updated");
    }

    private Object changeMiles(Req r) {
        User u = b.user(r.p("userId"));
        if (u == null) {
            return Backend.result("not");
        }
        u.miles = parseInt(r.p("miles"), u.miles);
        return Backend.result("updated");
    }

    private Object updateLocationStatus(Req r) {
        User u = b.user(r.p("userid"));
        if (u == null) {
            return "not";
        }
        u.locationSetting = Boolean.parseBoolean(r.p("locationsetting"));
        return "updated";
    }

    private Object insertToken(Req r) {
        User u = b.user(r.p("userid"));
        if (u == null) {
            return "not";
        }
        u.token = r.p("token");
        return "updated";
    }

    /** {countrycode, miles} of the user with this phone; miles 0 = kilometres. */
    private Object fetchCountryCode(Req r) {
        User u = b.userByPhone(r.p("phone"));
        if (u == null) {
            return Backend.result("not");
        }
        return Backend.obj("countrycode", u.countryCode, "miles", u.miles);
    }

    private Object getPanicContacts(Req r) {
        User u = b.userByPhone(r.p("phone"));
        return u == null ? new ArrayList<>() : u.panicContacts;
    }

    /**
     * Adds the chosen contacts (name, mobile) to the user's panic contacts and tells each new one
     * by SMS. Replies {code, message}: 200 saved, 400 nothing to save, 404 no such user.
     */
    private Object savePanicContacts(Req r) {
        User u = b.user(r.p("userId"));
        if (u == null) {
            return Backend.obj("code", 404, "message", "User not found");
        }
        int added = 0;
        for (JsonElement e : r.array("paniccontacts")) {
            if (!e.isJsonObject()) {
                continue;
            }
            JsonObject c = e.getAsJsonObject();
            String name = Backend.str(c, "name");
            String mobile = Backend.str(c, "mobile");
            if (mobile.isEmpty() || hasPanicContact(u, mobile)) {
                continue;
            }
            Map<String, String> contact = new java.util.LinkedHashMap<>();
            contact.put("name", name);
            contact.put("mobile", mobile);
            u.panicContacts.add(contact);
            b.sendSms(mobile, u.username + " (" + u.countryCode + u.phone + ") has added you as a panic contact.");
            added++;
        }
        if (added == 0) {
            return Backend.obj("code", 400, "message", "No new contacts selected");
        }
        return Backend.obj("code", 200, "message", added + " panic contact(s) saved");
    }

    private static boolean hasPanicContact(User u, String mobile) {
        for (Map<String, String> c : u.panicContacts) {
            if (Backend.digits(c.get("mobile")).equals(Backend.digits(mobile))) {
                return true;
            }
        }
        return false;
    }

    /** Mails the reset link ("code") to a registered address; keeps its token for the link. */
    private Object forgotByEmail(Req r) {
        User u = b.userByEmail(r.p("et_email"));
        if (u == null) {
            return "email not registered";
        }
        String link = r.p("code");
        if (r.p("verifycode").isEmpty() || !link.endsWith("/" + r.p("verifycode"))) {
            return "error";
        }
        u.resetToken = r.p("verifycode");
        b.sendMail(u.email, link);
        return "found";
    }

    /** GET <base>/forgotpassword/verifymail/<email>/<token>: the link from the mail. */
    private Object verifyMail(Req r) {
        String[] parts = r.path.substring("/forgotpassword/verifymail/".length()).split("/");
        User u = parts.length == 2 ? b.userByEmail(java.net.URLDecoder.decode(parts[0], StandardCharsets.UTF_8)) : null;
        if (u == null || u.resetToken.isEmpty() || !u.resetToken.equals(parts[1])) {
            return new Raw(404, "text/plain; charset=utf-8", "Link is invalid or has expired.".getBytes(StandardCharsets.UTF_8));
        }
        u.resetToken = "";
        return "Email verified. You can now set a new password in the app.";
    }

    /** Deletes the account whose phone and password match; "removed", or "not". */
    private Object deleteAccount(Req r) {
        User u = byNationalPhone(r.p("et_phone"));
        if (u == null || !u.password.equals(r.p("et_password"))) {
            return "not";
        }
        b.users.remove(u.id);
        b.images.remove(u.id + "-self-profile-image.jpg");
        for (Iterator<String> it = b.allows.keySet().iterator(); it.hasNext(); ) {
            String key = it.next();
            if (key.startsWith(u.id + "|") || key.endsWith("|" + u.id)) {
                it.remove();
            }
        }
        b.groups.dropUser(u.id);
        b.messages.dropUser(u.id);
        return "removed";
    }

    private Object uploadProfileImage(Req r) {
        User u = b.user(r.p("userId"));
        byte[] jpeg = decode(r.p("image"));
        if (u == null || jpeg == null) {
            return "failed";
        }
        b.images.put(u.id + "-self-profile-image.jpg", jpeg);
        return "success";
    }

    private Object uploadGroupImage(Req r) {
        byte[] jpeg = decode(r.p("image"));
        if (jpeg == null || !b.groups.setImage(r.p("groupId"), r.p("groupImage"))) {
            return "failed";
        }
        b.images.put(r.p("groupId") + "-group-profile-image.jpg", jpeg);
        return "success";
    }

    private static byte[] decode(String base64) {
        try {
            byte[] data = Base64.getMimeDecoder().decode(base64);
            return data.length == 0 ? null : data;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private Object image(Req r) {
        byte[] jpeg = b.images.get(r.path.substring("/images/".length()));
        if (jpeg == null) {
            return new Raw(404, "text/plain; charset=utf-8", "no such image".getBytes(StandardCharsets.UTF_8));
        }
        return new Raw(200, "image/jpeg", jpeg);
    }

    /** The SMS gateway: to and message come as query params. */
    private Object sms(Req r) {
        if (r.p("to").isEmpty() || !r.has("message")) {
            return "failed: to and message are required";
        }
        b.sendSms(r.p("to"), r.params.get("message"));
        return "success";
    }

    static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    static long parseLong(String s, long otherwise) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }
}
