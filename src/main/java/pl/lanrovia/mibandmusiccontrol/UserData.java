/*
 * Holds a mutable map from setting names to string values, shared by reference with any code that
 * reads _params.
 */
package pl.lanrovia.mibandmusiccontrol;

import java.util.HashMap;
import java.util.Map;

class UserData
{
    public Map<String, String> _params = new HashMap<String, String>();
}
