/*
 * Reads an XML file into a tree of plain holder objects that describe controls and forms, and
 * returns the Java portion of that tree. loadConfiguration parses the file, finds the first
 * TargetConfiguration element and passes it to loadTargetConfig. That call descends through
 * loadJavaAgentConfig into the per-control and per-form loaders, which call the navigate-logic and
 * attribute-logic loaders; those two recurse on their own ChildLogics. Every loader finds child
 * elements by exact name through getChildNode, and a missing element leaves the field at its
 * initializer: an empty string, zero, false or null. Calls share no state beyond the DOM being
 * walked.
 */
package com.evlerix.java.capture;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TargetConfiguration {
	/**
	 * The holder classes are non-static inner classes, so each instance needs an enclosing
	 * TargetConfiguration; the loaders below create them from inside instance methods.
	 */
	public class JavaAttributeConfig {
		public String Name = "";
		public String Value = "";
		public String CompareMethod = "";
	}

	public class JavaAttributeLogicConfig {
		public JavaAttributeConfig Attribute;
		public String CustomMethod = "";
		public String ChildLogicMethod = "";
		/**
		 * Filled only with JavaAttributeLogicConfig objects; it stays null when there is no
		 * ChildLogics element, and is empty when that element has no element children.
		 */
		public ArrayList<JavaAttributeLogicConfig> ChildLogics;
	}

	public class JavaNavigateConfig {
		public String NavigateType = "";
		public int NavigateCount = 0;
		/**
		 * RepeatType has no initializer, so it stays null when absent, while NavigateType stays an
		 * empty string.
		 */
		public String RepeatType;
		public boolean IsTarget;
		public String CustomData = "";
		public JavaAttributeLogicConfig AttributeLogic;
	}

	public class JavaNavigateLogicConfig {
		public JavaNavigateConfig Navigate;
		public String CustomMethod = "";
		public String ChildLogicMethod = "";
		public String CombineMethod;
		public boolean IsDefault;
		/**
		 * Filled only with JavaNavigateLogicConfig objects, and null when there is no ChildLogics
		 * element.
		 */
		public ArrayList<JavaNavigateLogicConfig> ChildLogics;
	}

	public class JavaControlConfig {
		public String Control = "";
		public JavaNavigateLogicConfig TypeLogic;
		public JavaNavigateLogicConfig LabelLogic;
		public JavaNavigateLogicConfig LocationLogic;
		public JavaNavigateLogicConfig ValueLogic;
		public JavaNavigateLogicConfig IdentifyLogic;
	}

	public class JavaFormConfig {
		public JavaNavigateLogicConfig RecognizeLogic;
		public JavaNavigateLogicConfig LocationLogic;
		/**
		 * Null when the form has no CaptionLogics element.
		 */
		public List<JavaNavigateLogicConfig> CaptionLogics;
	}

	public class JavaAgentConfig {
		public List<JavaControlConfig> Controls;
		public List<JavaFormConfig> Forms;
	}

	public class TargetConfig {
		public String Version = "";
		public String Name = "";
		public JavaAgentConfig JavaConfig;
	}

	/**
	 * Only direct children are searched. When several children share the name, the first in
	 * document order wins and later duplicates are ignored. Returns null when nothing matches, and
	 * every caller checks for that before reading.
	 */
	protected Node getChildNode(Node node, String name) {
		// Returns the first child node with the given name
		NodeList children = node.getChildNodes();
		for (int iNode = 0; iNode < children.getLength(); iNode++) {
			Node child = children.item(iNode);
			if (name.equals(child.getNodeName())) {
				return child;
			}
		}
		return null;
	}

	/**
	 * The list loops keep the index below getChildNodeCount, so inside them this range check never
	 * rejects an index.
	 */
	protected Node getChildNode(Node node, int iNode) {
		// Returns child node
		NodeList children = node.getChildNodes();
		if (iNode < 0 || iNode >= children.getLength()) {
			return null;
		}
		return children.item(iNode);
	}

	/**
	 * Counts every child node, including the whitespace text nodes and comments between elements,
	 * so the list loaders must skip #text and #comment entries themselves.
	 */
	protected int getChildNodeCount(Node node) {
		// Returns child count of node
		NodeList children = node.getChildNodes();
		return children.getLength();
	}

	/**
	 * getTextContent joins the text of all descendants without trimming, so <NavigateCount> 3
	 * </NavigateCount> yields " 3 ".
	 */
	protected String getNodeValue(Node node) {
		return node.getTextContent();
	}

	/**
	 * Name, Value and CompareMethod are read independently; any that is absent stays an empty
	 * string.
	 */
	protected JavaAttributeConfig loadJavaAttributeConfig(Node xmlNode) {
		JavaAttributeConfig javaAttributeConfig = new JavaAttributeConfig();
		Node xmlNodeName = getChildNode(xmlNode, "Name");
		if (xmlNodeName != null) {
			javaAttributeConfig.Name = getNodeValue(xmlNodeName);
		}
		Node xmlNodeValue = getChildNode(xmlNode, "Value");
		if (xmlNodeValue != null) {
			javaAttributeConfig.Value = getNodeValue(xmlNodeValue);
		}
		Node xmlNodeCompareMethod = getChildNode(xmlNode, "CompareMethod");
		if (xmlNodeCompareMethod != null) {
			javaAttributeConfig.CompareMethod = getNodeValue(xmlNodeCompareMethod);
		}
		return javaAttributeConfig;
	}

	protected JavaAttributeLogicConfig loadJavaAttributeLogicConfig(Node xmlNode) {
		String nodeName = xmlNode.getNodeName();
		// Whitespace between list elements arrives as #text nodes, and comments as #comment
		// nodes; returning null lets the ChildLogics loop drop them. For a ChildLogics element
		// holding two child elements on separate lines, the count is 5 and only the 2 element
		// entries are kept. The loop does
		// not check element names, so any element inside ChildLogics is loaded as a logic.
		if (nodeName.compareTo("#text") == 0 || nodeName.compareTo("#comment") == 0) {
			return null;
		}
		JavaAttributeLogicConfig javaAttributeLogicConfig = new JavaAttributeLogicConfig();
		Node xmlNodeAttribute = getChildNode(xmlNode, "Attribute");
		if (xmlNodeAttribute != null) {
			javaAttributeLogicConfig.Attribute = loadJavaAttributeConfig(xmlNodeAttribute);
		}
		Node xmlNodeCustomMethod = getChildNode(xmlNode, "CustomMethod");
		if (xmlNodeCustomMethod != null) {
			javaAttributeLogicConfig.CustomMethod = getNodeValue(xmlNodeCustomMethod);
		}
		Node xmlNodeChildLogicMethod = getChildNode(xmlNode, "ChildLogicMethod");
		if (xmlNodeChildLogicMethod != null) {
			javaAttributeLogicConfig.ChildLogicMethod = getNodeValue(xmlNodeChildLogicMethod);
		}
		Node xmlNodeChildLogics = getChildNode(xmlNode, "ChildLogics");
		if (xmlNodeChildLogics != null) {
			// The list is created only when the element exists, so callers see null for an absent
			// element and an empty list for an empty one.
			javaAttributeLogicConfig.ChildLogics = new ArrayList();
			for (int iNode = 0; iNode < getChildNodeCount(xmlNodeChildLogics); iNode++) {
				// The recursion goes as deep as the ChildLogics elements are nested.
				JavaAttributeLogicConfig javaAttributeLogicConfigChild = loadJavaAttributeLogicConfig(
						getChildNode(xmlNodeChildLogics, iNode));
				if (javaAttributeLogicConfigChild != null) {
					javaAttributeLogicConfig.ChildLogics.add(javaAttributeLogicConfigChild);
				}
			}
			return javaAttributeLogicConfig;
		}
		return javaAttributeLogicConfig;
	}

	protected JavaNavigateConfig loadJavaNavigateConfig(Node xmlNode) {
		JavaNavigateConfig javaNavigateConfig = new JavaNavigateConfig();
		Node xmlNodeNavigateType = getChildNode(xmlNode, "NavigateType");
		if (xmlNodeNavigateType != null) {
			javaNavigateConfig.NavigateType = getNodeValue(xmlNodeNavigateType);
		}
		Node xmlNodeNavigateCount = getChildNode(xmlNode, "NavigateCount");
		if (xmlNodeNavigateCount != null) {
			// Integer.parseInt throws NumberFormatException on empty, padded or non-integer text.
			// The exception escapes loadConfiguration, whose catch blocks cover only building and
			// parsing.
			javaNavigateConfig.NavigateCount = Integer.parseInt(getNodeValue(xmlNodeNavigateCount));
		}
		Node xmlNodeRepeatType = getChildNode(xmlNode, "RepeatType");
		if (xmlNodeRepeatType != null) {
			javaNavigateConfig.RepeatType = getNodeValue(xmlNodeRepeatType);
		}
		Node xmlNodeIsTarget = getChildNode(xmlNode, "IsTarget");
		if (xmlNodeIsTarget != null) {
			// Boolean.parseBoolean gives true only for "true" in any letter case, so "yes" or "1"
			// yields false.
			javaNavigateConfig.IsTarget = Boolean.parseBoolean(getNodeValue(xmlNodeIsTarget));
		}
		Node xmlNodeCustomData = getChildNode(xmlNode, "CustomData");
		if (xmlNodeCustomData != null) {
			javaNavigateConfig.CustomData = getNodeValue(xmlNodeCustomData);
		}
		Node xmlNodeAttributeLogic = getChildNode(xmlNode, "AttributeLogic");
		if (xmlNodeAttributeLogic != null) {
			javaNavigateConfig.AttributeLogic = loadJavaAttributeLogicConfig(xmlNodeAttributeLogic);
		}
		return javaNavigateConfig;
	}

	protected JavaNavigateLogicConfig loadJavaNavigateLogicConfig(Node xmlNode) {
		String nodeName = xmlNode.getNodeName();
		// Skips whitespace text nodes and comments exactly as the attribute-logic loader does, so
		// either list loop can call this for every child.
		if (nodeName.compareTo("#text") == 0 || nodeName.compareTo("#comment") == 0) {
			return null;
		}
		JavaNavigateLogicConfig javaNavigateLogicConfig = new JavaNavigateLogicConfig();
		Node xmlNodeNavigate = getChildNode(xmlNode, "Navigate");
		if (xmlNodeNavigate != null) {
			javaNavigateLogicConfig.Navigate = loadJavaNavigateConfig(xmlNodeNavigate);
		}
		Node xmlNodeCustomMethod = getChildNode(xmlNode, "CustomMethod");
		if (xmlNodeCustomMethod != null) {
			javaNavigateLogicConfig.CustomMethod = getNodeValue(xmlNodeCustomMethod);
		}
		Node xmlNodeChildLogicMethod = getChildNode(xmlNode, "ChildLogicMethod");
		if (xmlNodeChildLogicMethod != null) {
			javaNavigateLogicConfig.ChildLogicMethod = getNodeValue(xmlNodeChildLogicMethod);
		}
		Node xmlNodeCombineMethod = getChildNode(xmlNode, "CombineMethod");
		if (xmlNodeCombineMethod != null) {
			javaNavigateLogicConfig.CombineMethod = getNodeValue(xmlNodeCombineMethod);
		}
		Node xmlNodeIsDefault = getChildNode(xmlNode, "IsDefault");
		if (xmlNodeIsDefault != null) {
			javaNavigateLogicConfig.IsDefault = Boolean.parseBoolean(getNodeValue(xmlNodeIsDefault));
		}
		Node xmlNodeChildLogics = getChildNode(xmlNode, "ChildLogics");
		if (xmlNodeChildLogics != null) {
			javaNavigateLogicConfig.ChildLogics = new ArrayList();
			for (int iNode = 0; iNode < getChildNodeCount(xmlNodeChildLogics); iNode++) {
				// Each nested logic is loaded by this same method, so a child may carry its own
				// Navigate and ChildLogics.
				JavaNavigateLogicConfig javaNavigateLogicConfigChild = loadJavaNavigateLogicConfig(
						getChildNode(xmlNodeChildLogics, iNode));
				if (javaNavigateLogicConfigChild != null) {
					javaNavigateLogicConfig.ChildLogics.add(javaNavigateLogicConfigChild);
				}
			}
			return javaNavigateLogicConfig;
		}
		return javaNavigateLogicConfig;
	}

	protected JavaControlConfig loadJavaControlConfig(Node xmlNode) {
		String nodeName = xmlNode.getNodeName();
		// Returning null here lets the Controls loop in loadJavaAgentConfig discard whitespace
		// and comment nodes.
		if (nodeName.compareTo("#text") == 0 || nodeName.compareTo("#comment") == 0) {
			return null;
		}
		JavaControlConfig javaControlConfig = new JavaControlConfig();
		Node xmlNodeControl = getChildNode(xmlNode, "Control");
		if (xmlNodeControl != null) {
			javaControlConfig.Control = getNodeValue(xmlNodeControl);
		}
		// Each of the five logic fields is looked up on its own; an absent one stays null and does
		// not affect the others.
		Node xmlNodeTypeLogic = getChildNode(xmlNode, "TypeLogic");
		if (xmlNodeTypeLogic != null) {
			javaControlConfig.TypeLogic = loadJavaNavigateLogicConfig(xmlNodeTypeLogic);
		}
		Node xmlNodeLabelLogic = getChildNode(xmlNode, "LabelLogic");
		if (xmlNodeLabelLogic != null) {
			javaControlConfig.LabelLogic = loadJavaNavigateLogicConfig(xmlNodeLabelLogic);
		}
		Node xmlNodeLocationLogic = getChildNode(xmlNode, "LocationLogic");
		if (xmlNodeLocationLogic != null) {
			javaControlConfig.LocationLogic = loadJavaNavigateLogicConfig(xmlNodeLocationLogic);
		}
		Node xmlNodeValueLogic = getChildNode(xmlNode, "ValueLogic");
		if (xmlNodeValueLogic != null) {
			javaControlConfig.ValueLogic = loadJavaNavigateLogicConfig(xmlNodeValueLogic);
		}
		Node xmlNodeIdentifyLogic = getChildNode(xmlNode, "IdentifyLogic");
		if (xmlNodeIdentifyLogic != null) {
			javaControlConfig.IdentifyLogic = loadJavaNavigateLogicConfig(xmlNodeIdentifyLogic);
		}
		return javaControlConfig;
	}

	protected JavaFormConfig loadJavaFormConfig(Node xmlNode) {
		String nodeName = xmlNode.getNodeName();
		// Returning null lets the Forms loop discard whitespace and comments between form elements.
		if (nodeName.compareTo("#text") == 0 || nodeName.compareTo("#comment") == 0) {
			return null;
		}
		JavaFormConfig javaFormConfig = new JavaFormConfig();
		Node xmlNodeRecognizeLogic = getChildNode(xmlNode, "RecognizeLogic");
		if (xmlNodeRecognizeLogic != null) {
			javaFormConfig.RecognizeLogic = loadJavaNavigateLogicConfig(xmlNodeRecognizeLogic);
		}
		Node xmlNodeLocationLogic = getChildNode(xmlNode, "LocationLogic");
		if (xmlNodeLocationLogic != null) {
			javaFormConfig.LocationLogic = loadJavaNavigateLogicConfig(xmlNodeLocationLogic);
		}
		Node xmlNodeCaptionLogics = getChildNode(xmlNode, "CaptionLogics");
		if (xmlNodeCaptionLogics != null) {
			javaFormConfig.CaptionLogics = new ArrayList();
			for (int iNode = 0; iNode < getChildNodeCount(xmlNodeCaptionLogics); iNode++) {
				// Caption entries use the navigate-logic loader, which discards whitespace and
				// comment nodes before they reach the list.
				JavaNavigateLogicConfig javaNavigateLogicConfig = loadJavaNavigateLogicConfig(
						getChildNode(xmlNodeCaptionLogics, iNode));
				if (javaNavigateLogicConfig != null) {
					javaFormConfig.CaptionLogics.add(javaNavigateLogicConfig);
				}
			}
			return javaFormConfig;
		}
		return javaFormConfig;
	}

	protected JavaAgentConfig loadJavaAgentConfig(Node xmlNode) {
		JavaAgentConfig javaAgentConfig = new JavaAgentConfig();
		// Controls and Forms are built separately; either list is null when its element is missing
		// and empty when the element has no element children.
		Node xmlNodeControls = getChildNode(xmlNode, "Controls");
		if (xmlNodeControls != null) {
			javaAgentConfig.Controls = new ArrayList();
			for (int iNode = 0; iNode < getChildNodeCount(xmlNodeControls); iNode++) {
				JavaControlConfig javaControlConfig = loadJavaControlConfig(getChildNode(xmlNodeControls, iNode));
				if (javaControlConfig != null) {
					javaAgentConfig.Controls.add(javaControlConfig);
				}
			}
		}
		Node xmlNodeForms = getChildNode(xmlNode, "Forms");
		if (xmlNodeForms != null) {
			javaAgentConfig.Forms = new ArrayList();
			for (int iNode = 0; iNode < getChildNodeCount(xmlNodeForms); iNode++) {
				JavaFormConfig javaFormConfig = loadJavaFormConfig(getChildNode(xmlNodeForms, iNode));
				if (javaFormConfig != null) {
					javaAgentConfig.Forms.add(javaFormConfig);
				}
			}
			return javaAgentConfig;
		}
		return javaAgentConfig;
	}

	protected TargetConfig loadTargetConfig(Node xmlNode) {
		TargetConfig targetConfig = new TargetConfig();
		Node xmlNodeVersion = getChildNode(xmlNode, "Version");
		if (xmlNodeVersion != null) {
			targetConfig.Version = getNodeValue(xmlNodeVersion);
		}
		Node xmlNodeName = getChildNode(xmlNode, "Name");
		if (xmlNodeName != null) {
			targetConfig.Name = getNodeValue(xmlNodeName);
		}
		// The child element is named JavaConfiguration. When it is absent, JavaConfig stays null,
		// and loadConfiguration returns that null.
		Node xmlNodeJavaConfig = getChildNode(xmlNode, "JavaConfiguration");
		if (xmlNodeJavaConfig != null) {
			targetConfig.JavaConfig = loadJavaAgentConfig(xmlNodeJavaConfig);
		}
		return targetConfig;
	}

	/**
	 * The result is only the Java portion of the loaded configuration; Version and Name are read
	 * but not returned.
	 */
	public JavaAgentConfig loadConfiguration(String xmlData) {

		DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		// Keep external entities and DTDs from being resolved
		try {
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException e) {
			// A failure here is printed and setup continues, leaving that feature at the factory's
			// default.
			e.printStackTrace();
		}
		documentBuilderFactory.setXIncludeAware(false);
		documentBuilderFactory.setExpandEntityReferences(false);
		DocumentBuilder documentBuilder = null;
		try {
			documentBuilder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		}
		// The argument is opened as a file path, so it must name a file rather than contain XML
		// text.
		File file = new File(xmlData);
		Document doc = null;
		try {
			// SAX and IO failures are printed and give null, as a file without rules does.
			doc = documentBuilder.parse(file);
		} catch (SAXException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		// getElementsByTagName searches the whole document, so the element need not be the root;
		// only the first match in document order is loaded.
		NodeList nodes = doc.getElementsByTagName("TargetConfiguration");
		if (nodes.getLength() > 0) {
			TargetConfig targetConfig = loadTargetConfig(nodes.item(0));
			// loadTargetConfig always returns a new object, so this branch is always taken once a
			// TargetConfiguration element exists.
			if (targetConfig != null) {
				return targetConfig.JavaConfig;
			}
		}

		// Reached when the document has no TargetConfiguration element.
		return null;

	}
}
