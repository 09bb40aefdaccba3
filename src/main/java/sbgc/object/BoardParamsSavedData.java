package sbgc.object;

/**
 * What a parameters file holds: the parameter set, and either all its profiles (a whole-parameters
 * file) or a single profile (a profile file).
 */
public class BoardParamsSavedData {
    public BoardParams params;
    public BoardProfile[] profiles;
    public BoardProfile profile;
}
