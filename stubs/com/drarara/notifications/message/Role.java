// Stand-in for the maker's notification library: a role, reached through its members' e-mail addresses.
package com.drarara.notifications.message;

import java.util.List;

public class Role
{
    private final List<String> email;

    public Role(final String... email)
    {
        this.email = List.of(email);
    }

    public List<String> getEmail()
    {
        return email;
    }
}
