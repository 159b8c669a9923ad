package mrui.conversion.jcamp;

/**
 * Empty placeholder with no members.
 */
public class JcampSaver {
    
    //TODO: implement class.

}
