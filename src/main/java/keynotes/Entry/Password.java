/*
 * Holds a password typed by the user, grades it each time it is set, and can copy it into a
 * separate logon slot. setPassword must come first: every getter throws while strength is still
 * -1, which is also where it stays after an empty password. The strength texts come from string
 * resources through Globals.context, so that context must exist before a non-empty password is
 * passed in.
 */
package keynotes.Entry;

//******************************************************************************
//  Password strength class
//    Compute password strength
//******************************************************************************

class Password {
    //==============================================================================
    private String password = "";
    private String logonPassword = "";
    private int strength = -1;
    private String strengthText = "";

    //==============================================================================
    void setPassword(String userPassword) {
        password = userPassword;
        // Grading happens after the assignment, because computeStrength reads the new password.
        computeStrength();
    }

    void setThisAsLogonPassword() {
        // Copies whatever password is current; getLogonPassword still throws until a non-empty
        // password has been graded.
        logonPassword = password;
    }

    String getPassword() {
        if (strength < 0) {
            throw new RuntimeException("Password::getPassword: Password not set");
        }
        return password;
    }

    String getLogonPassword() {
        if (strength < 0) {
            throw new RuntimeException("Password::getLogonPassword: Password not set");
        }
        return logonPassword;
    }

    int getPasswordStrength() {
        if (strength < 0) {
            throw new RuntimeException("Password::getPasswordStrength: Password not set");
        }
        return strength;
    }

    String getPasswordStrengthText() {
        if (strength < 0) {
            throw new RuntimeException("Password::getPasswordStrengthText: Password not set");
        }
        return strengthText;
    }

    //==============================================================================
    private void computeStrength() {

        int relStrength;
        // Each of these two lists adds at most one point, however many of its characters appear,
        // because the loops stop at the first match.
        String ordinals[] = { "1","2","3","4","5","6","7","8","9","0" };
        String extrachr[] = { "-","@","#","$","%","+","&","*","(",")" };

        //++++++++++++++++++++++
        if (password.length()<1) {
        //----------------------
            return;
        //++++++++++++++++++++++
        } else {
        //----------------------

            relStrength = password.length() - 6;
            // The score starts at length minus 6, then gains one for a digit, one for a listed
            // symbol and one for mixed case; e.g. "Abc12345#" gives 3 + 1 + 1 + 1 = 6, which
            // grades MEDIUM.
            for (String ord : ordinals)
                if (password.contains(ord)) {
                    relStrength ++;
                    break;
                }
            for (String chr : extrachr)
                if (password.contains(chr)) {
                    relStrength ++;
                    break;
                }
            // Both conversions must change the text, so it needs at least one lower-case and one
            // upper-case letter; digits and symbols change neither.
            if (!password.toLowerCase().equals(password) && !password.toUpperCase().equals(password))
                relStrength ++;
            //++++++++++++++++++++++++++
            if (relStrength >= 12) {
            //--------------------------
                strength = Globals.VERY_STRONG;
                // Score bands: 12 and up very strong, 8 to 11 strong, 3 to 7 medium, 0 to 2 weak,
                // below 0 very weak, e.g. the 4-letter "abcd" scores -2.
                strengthText = Globals.context.getString(R.string.pwVeryStrong);
            //++++++++++++++++++++++++++
            } else if (relStrength >= 8) {
            //--------------------------
                strength = Globals.STRONG;
                strengthText = Globals.context.getString(R.string.pwStrong);
            //++++++++++++++++++++++++++
            } else if (relStrength >= 3) {
            //--------------------------
                strength = Globals.MEDIUM;
                strengthText = Globals.context.getString(R.string.pwMedium);
            //++++++++++++++++++++++++++
            } else if (relStrength >= 0) {
            //--------------------------
                strength = Globals.WEAK;
                strengthText = Globals.context.getString(R.string.pwWeak);
            //++++++++++++++++++++++++++
            } else {
            //--------------------------
                strength = Globals.VERY_WEAK;
                strengthText = Globals.context.getString(R.string.pwVeryWeak);
            //++++++++++++++++++++++++++
            }
            //--------------------------
        }
        //----------------------

    } //computeStrength

}
