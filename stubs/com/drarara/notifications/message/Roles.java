// Stand-in for the maker's notification library: a group of roles.
package com.drarara.notifications.message;

import java.util.List;

public class Roles
{
    private final List<Role> roles;

    public Roles(final Role... roles)
    {
        this.roles = List.of(roles);
    }

    public List<Role> getRoles()
    {
        return roles;
    }
}
