// Replacement for the configuration parser's value type (the parser is not part of this code):
// a value string and its sub-values, as a device's configuration parameter.
package config_parser;

import java.util.List;
import java.util.stream.Collectors;

public class ValueDescription {
	private final String value;
	private final List<ValueDescription> subValues;

	public ValueDescription(String value, List<ValueDescription> subValues) {
		this.value = value;
		this.subValues = subValues;
	}

	public String getValue() {
		return value;
	}

	public List<ValueDescription> getSubValues() {
		return subValues;
	}

	// the value followed by the sub-values in brackets: "ec[1, 4]"
	public String asString() {
		return subValues.isEmpty() ? value : value + subValues.stream().map(ValueDescription::asString).collect(Collectors.joining(", ", "[", "]"));
	}
}
