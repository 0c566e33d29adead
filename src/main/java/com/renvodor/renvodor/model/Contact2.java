/*
 * Holds a user's id, email, username and phone. Only username and phone have getters.
 */
package com.renvodor.renvodor.model;

public class Contact2 {
    String id, email, username, phone;

    public Contact2(String id, String email, String username, String phone) {
        this.id = id;
        this.email = email;
        this.username = username;
        this.phone = phone;
    }

    public String getUsername() {
        return username;
    }


    public String getPhone() {
        return phone;
    }

    @Override
    public String toString() {
        // Labels itself NetworkModel and prints the id under the key _id.
        return "NetworkModel{" +
                "_id='" + id + '\'' +
                ", email='" + email + '\'' +
                ", username='" + username + '\'' +
                ", phone='" + phone + '\'' +
                '}';
    }
}
