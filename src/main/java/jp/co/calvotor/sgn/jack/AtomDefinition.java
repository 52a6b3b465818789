/*
 * Supplies fixed values for the custom scheme, for the preference key under which seen scheme URIs
 * are stored, and for the delimiter between them. JackUnityActivity copies these into
 * AppPreference.AtomDef in onCreate.
 */
package jp.co.calvotor.sgn.jack;

//------------------------------------------------------------------------------
// AtomDefinition.java : 
//   Atom定義
//------------------------------------------------------------------------------
public class AtomDefinition implements AtomDefinitionInterface
{
	public String getCustomScheme() { return "sen-no-kaizoku.atom"; }
	public String getPrefsKeyCustomScheme() { return "AtomScheme"; }
	public String getCustomSchemeDelimiter() { return ";"; }
};
