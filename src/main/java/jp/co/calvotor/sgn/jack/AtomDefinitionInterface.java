package jp.co.calvotor.sgn.jack;

// The Atom custom scheme settings handed to AppPreference.SetAtomDef.
public interface AtomDefinitionInterface
{
	public String getCustomScheme();
	public String getPrefsKeyCustomScheme();
	public String getCustomSchemeDelimiter();
}
