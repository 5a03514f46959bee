/*
 * Loads a grammar of named rules from text and matches whole strings against it, recording what
 * each rule matched. loadGrammar reads the lines, parseExpression turns each right-hand side into
 * nodes shared by name through the nodes map, and root and internal names are resolved once the
 * whole input is read. matchRule tries each root through matchAt, which walks sequences in order
 * and tests each choice with a look-ahead to the next sibling. Matched text is stored as rule
 * values for printTree, and values are not reset between calls to matchRule.
 */
package com.renvolor.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GrammarMatcher {
	/**
	 * There is one node per rule name or literal word, so a forward reference and the later
	 * definition are the same node.
	 */
	private Map<String, GrammarNode> nodes;
	private List<GrammarNode> roots;
	private List<GrammarNode> internals;
	int counter = 0;
	private static int sequenceType = 1;
	private static int choiceType = 2;
	
	/**
	 * A literal's value is its own text. A rule's value is set during matching to the text of a
	 * literal whose parent it is, and cleared on failed tries.
	 */
	public class GrammarNode {
		GrammarNode parent;
		List<GrammarNode> children;
		String name;
		boolean optional;
		boolean literal;
		int type;
		String value;
		
		public GrammarNode(String name, boolean optional, boolean literal){
			this.name = name;
			this.optional = optional;
			this.literal = literal;
			this.type = sequenceType;
			if(literal)
				this.value = name;
		}
		
		public String getName(){
			return this.name;
		}
		
		public void setName(String name){
			this.name = name;
		}
		
		public boolean isOptional(){
			return this.optional;
		}
		
		public void setOptional(boolean optional){
			this.optional = optional;
		}
		
		public boolean isLiteral(){
			return this.literal;
		}
		
		public void setLiteral(boolean literal){
			this.literal = literal;
		}
		
		public GrammarNode getParent(){
			return this.parent;
		}		
		
		public void setParent(GrammarNode node){
			this.parent = node;
		}
		
		public int getType(){
			return this.type;
		}
		
		public void setType(int type){
			this.type = type;
		}
		
		public List<GrammarNode> getChildren(){
			return this.children;
		}
		
		public void addChild(GrammarNode child){
			if(this.children == null)
				this.children = new ArrayList<GrammarNode>();
			this.children.add(child);
		}
		
		public String getValue(){
			return this.value;
		}
		
		public void setValue(String value){
			this.value = value;
		}
		
		/**
		 * Replaces the children with fresh literal nodes parented here; a null list changes
		 * nothing. These nodes are not entered in the matcher's nodes map.
		 */
		public void setChildren(List<String> childNames){
			if(childNames != null){
				if(this.children != null)
					this.children.clear();
				for(int i = 0; i < childNames.size(); i++){
					String name = childNames.get(i);
					GrammarNode child = new GrammarNode(name, false, true);
					child.setParent(this);
					this.addChild(child);
				}
			}			
		}
	}
	
	/**
	 * nodes stays null too, so matchRule returns null until a grammar is loaded.
	 */
	public GrammarMatcher(){
		this.roots = null;
		this.internals = null;
	}
	
	public GrammarMatcher(String path){
		this.loadFile(path);
	}
	
	public List<GrammarNode> getInternalNodes(){
		return this.internals;
	}
	
	public boolean loadFile(String path){
		InputStream stream = null;
		try {
			stream = new FileInputStream(path);
		} catch (FileNotFoundException e) {
			return false;
		}
		return this.loadGrammar(stream);
	}
	
	/**
	 * Accepts "root a b" and "internal a b" lines listing names split by single spaces, plus
	 * "$name = rhs" rule lines; other lines are ignored. A rhs that fails to parse makes it return
	 * false before any root or internal name is resolved.
	 */
	public boolean loadGrammar(InputStream stream){
		if(this.roots != null) // clear previous information before parsing.
			this.roots.clear();
		this.roots = new ArrayList<GrammarNode>();
		this.internals = new ArrayList<GrammarNode>();
		this.nodes = new HashMap<String, GrammarNode>();
		this.counter = 0;
		
		List<String> rootNames = new ArrayList<String>();
		List<String> interRuleNames = new ArrayList<String>();
		BufferedReader reader = null;
        try 
        {                       
            reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
             
            while(true) {      
            	String line = reader.readLine();
            	if(line == null) break;
            	
            	line = line.trim();
            	if(line.isEmpty()) continue;
            	
            	if(line.charAt(0) == '\ufeff'){ // filter out Unicode BOM header
            		line = line.substring(1);
            	}
            	
            	if(line.startsWith("root") || line.startsWith("ROOT")){
            		String[] roots = line.substring(4).trim().split(" ");
            		for(int i = 0; i < roots.length; i++){
            			rootNames.add(roots[i]);
            		}
            	}else if(line.startsWith("internal") || line.startsWith("INRERNAL") || line.startsWith("INTERNAL")){
            		String[] internalRules = line.substring(8).trim().split(" ");
            		for(int i = 0; i < internalRules.length; i++){
            			interRuleNames.add(internalRules[i]);
            		}
            	}else if(line.startsWith("$")){
            		// Only lines with exactly one '=' are parsed.
            		String[] rule = line.substring(1).split("=");
	            	if(rule.length == 2){
	            		String name = rule[0];
	            		String rhs = rule[1];
	            		this.parseExpression(name.trim(), rhs.trim());
	            	}
            	}        
            }
            reader.close();
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            try { stream.close(); } catch (Exception e) { }
        }
        
        // Names are resolved after reading, so they may be listed before their rules; unknown
        // names are dropped.
        for(int i = 0; i < rootNames.size(); ++i){
        	String name = rootNames.get(i);
        	GrammarNode rootNode = this.nodes.get(name);
        	if(rootNode != null)
        		this.roots.add(rootNode);
        }
        
        for(int i = 0; i < interRuleNames.size(); ++i){
        	String name = interRuleNames.get(i);
        	GrammarNode interNode = this.nodes.get(name);
        	// Only choice rules count as internal.
        	if(interNode != null && interNode.getType() == choiceType)
        		this.internals.add(interNode);
        }
        
		return true;
	}
	
	/**
	 * Roots are tried in file order, and the first one that consumes the whole string is returned.
	 */
	public GrammarNode matchRule(String str){
		if(this.roots == null || this.roots.size() < 1)
			return null;
		
		for(int i = 0; i < this.roots.size(); ++i){
			GrammarNode root = this.roots.get(i);
			if(this.matchesAll(root, str))
				return root;	
		}

		return null;
	}
	
	/**
	 * Splits exp into children: bracketed groups with their nesting, "$name" references and
	 * literal words. Children separated by spaces form a sequence, children separated by '|' (with
	 * or without spaces) form a choice, and a lone child forms a sequence. For example, "a [$b]
	 * $c" is a sequence of a literal, an optional group and a reference. Mixing separators, an
	 * unbalanced bracket or a trailing '|' throws.
	 */
	private GrammarNode parseExpression(String name, String exp) throws Exception{
		if(exp.isEmpty()) return null;
		
		List<String> children = new ArrayList<String>();
		boolean choice = false;
		boolean seq = false;
		for(int i = 0; i < exp.length(); ){
			char c = exp.charAt(i); 
			if(c == '['){
				// count tracks nesting, so "[a [b]]" is one group ending at the outer ']'.
				int k = i + 1;
				int count = 1;
				for(; k < exp.length(); ++k){
					if(exp.charAt(k) == '['){
						count++;
					}else if(exp.charAt(k) == ']'){
						count--;
					}
					
					if(count == 0)
						break;
				}
				
				if(k >= exp.length()){
					throw new Exception("need ']' for exp : " + exp);
				}

				children.add(exp.substring(i, k+1));
				
				i = k + 1;
			}else if(c == ' '){
				i++;
				boolean hasChoiceBar = false;
				for(; i < exp.length(); ++i){
					if(exp.charAt(i) == '|'){
						hasChoiceBar = true;
					}
					
					if(exp.charAt(i) != ' ' && exp.charAt(i) != '|')
						break;
				}
				
				if(!hasChoiceBar){
					seq = true;
				}else{
					choice = true;
				}
				
				if(i >= exp.length() && hasChoiceBar){
					throw new Exception("multiple '|' found for exp : " + exp);
				}
			}else if(c == '|'){
				i++;
				
				for(; i < exp.length(); ){
					if(exp.charAt(i) == ' ' || exp.charAt(i) == '|')
						i++;
					else break;
				}
				
				if(i >= exp.length()){
					throw new Exception("multiple '|' found for exp : " + exp);
				}
				
				choice = true;
			}else if(c == ']'){
				throw new Exception("multiple ']' found for exp : " + exp);
			}else{
				int k = i + 1;
				for(; k < exp.length(); ++k){
					if(exp.charAt(k) == ' ' || exp.charAt(k) == '|')
						break;
				}
				
				if(k >= exp.length()){
					children.add(exp.substring(i));
				}else{
					children.add(exp.substring(i, k));
				}
				
				i = k;
			}
		}
		
		if(seq && choice)
			throw new Exception("can not get method for exp : " + exp);
		
		int type = seq ? sequenceType : -1;
		if(type < 0)
			type = choice ? choiceType : sequenceType;
		
		 
		// The literal flag and value are reset because the same name may first have appeared as a
		// literal word, which getOrCreateNode made into a literal node.
		GrammarNode root = this.getOrCreateNode(name, false, false);
		root.setLiteral(false);
		root.setValue(null);
		root.setType(type);
		
		for(int i = 0; i < children.size(); ++i){
			String child = children.get(i);
			GrammarNode childNode = null;
			if(child.startsWith("$")){ // rule reference
				childNode = this.getOrCreateNode(child.substring(1), false, false);
			}else if(child.startsWith("[")){
				// The group is parsed recursively under a generated name, then marked optional;
				// its contents may be a sequence or a choice.
				String option = child.substring(1, child.length()-1);
				String tempName = "$" + counter;
				counter++;
				childNode = this.parseExpression(tempName, option);
				childNode.setOptional(true);
			}else{
				childNode = this.getOrCreateNode(child, false, true);
			}
			// For shared nodes this overwrites the parent, so a shared literal or rule points at
			// the rule that added it last. assignValue and findNextSibling follow these parents.
			childNode.setParent(root);
			root.addChild(childNode);
		}
		
		return root;
	}

	/**
	 * Flags apply only to a new node; an existing node is returned unchanged.
	 */
	private GrammarNode getOrCreateNode(String name, boolean optional, boolean literal){
		if(this.nodes == null){
			this.nodes = new HashMap<String, GrammarNode>();
			GrammarNode node = new GrammarNode(name, optional, literal);
			this.nodes.put(name, node);
			return node;
		}else{
			GrammarNode node = this.nodes.get(name);
			if(node == null){
				node = new GrammarNode(name, optional, literal);
				this.nodes.put(name, node);
			}
			return node;
		}
	}
	
	/**
	 * Matching must end exactly at the end of str; an empty string matches any rule.
	 */
	private boolean matchesAll(GrammarNode rule, String str){
		int i = 0;
		i = this.matchAt(rule, str, i);
		if(str.length() == i)
			return true;
		else return false;
	}
	
	/**
	 * Returns the index after the text rule matched, or start when nothing matched, so callers
	 * read an unchanged index as failure. A literal matches as a prefix at start and stores its
	 * text as its parent's value.
	 */
	private int matchAt(GrammarNode rule, String str, int start){
		if(rule == null) return start;
		
		int i = start;
		GrammarNode temp = rule;
		if(temp.isLiteral()){
			if(str.substring(i).startsWith(temp.getValue())){
				this.assignValue(temp.getParent(), temp.getValue());
				i += temp.getValue().length();
			}
		}
		else if(temp.getType() == sequenceType){ // concatenation node
			// A required child that doesn't advance ends the sequence at the position reached so
			// far; optional children never end it.
			List<GrammarNode> children = temp.getChildren();
			for(int k = 0; k < children.size(); ++k){
				GrammarNode child = children.get(k);
				int temp1 = this.matchAt(child, str, i);
				if(child.isOptional() || (i != temp1))
					i = temp1;
				else 
					return i; // if it is a requisite and doesn't match, failed to match further, just return
			}
		}else{ // choice node
			// An alternative is kept only if the node after this choice in the enclosing sequence,
			// matched right after it, reaches the end of str. With no such node, the alternative
			// must reach the end itself. For $cmd = $verb $dev, $verb = 打开 | 关闭 and "打开电视", "打开"
			// advances to 2 and $dev must match from 2 to 4. A failed try clears rule values under
			// this choice and the sibling; if no alternative is kept, start is returned.
			List<GrammarNode> children = temp.getChildren();
			for(int k = 0; k < children.size(); ++k){
				GrammarNode child = children.get(k);
				int temp1 = this.matchAt(child, str, i);
				if(child.isOptional() || (i != temp1)){
					// find its sibling node
					GrammarNode sibling = this.findNextSibling(temp);
					int temp2 = this.matchAt(sibling, str, temp1);
					if(temp2 != str.length()){
						this.clearValues(temp); // dismatched, thus clear all those values assigned
						this.clearValues(sibling);
					}else{
						i = temp2; // matched
						break;
					}
				}
			}
		}
		return i;
	}
	
	/**
	 * Climbs past choice ancestors to the nearest sequence and returns the child after the branch
	 * holding node. It returns null if that branch is last or there is no sequence ancestor.
	 */
	private GrammarNode findNextSibling(GrammarNode node){
		GrammarNode parent = node.getParent();
		
		while(parent != null && parent.getType() != sequenceType){
			node = parent;
			parent = parent.getParent();
		}
		if(parent == null) return null;
		
		List<GrammarNode> chlidren = parent.getChildren();
		GrammarNode next = null;
		for(int i = 0; i < chlidren.size(); ++i){
			if(node == chlidren.get(i)){
				if(i+1 < chlidren.size()){
					next = chlidren.get(i+1);
					break;
				}
			}
		}
		return next;
	}
	
	private void assignValue(GrammarNode rule, String value){
		if(!rule.isLiteral())
			rule.setValue(value);
	}
	
	private void clearValues(GrammarNode rule){
		this.clearValues(rule, new HashSet<GrammarNode>());
	}
	
	/**
	 * visited stops at nodes already cleared, so shared or self-referring rules are visited once;
	 * literals keep their text as their value.
	 */
	private void clearValues(GrammarNode rule, Set<GrammarNode> visited){
		if(rule == null || rule.isLiteral() || !visited.add(rule)) return;
		
		rule.setValue(null);
		List<GrammarNode> children = rule.getChildren();
		for(int i = 0; i < children.size(); ++i){
			this.clearValues(children.get(i), visited);
		}
	}
	
	/**
	 * Prints rules depth-first. Generated optional groups, named with a leading "$", are not
	 * printed, but their children are.
	 */
	public static void printTree(GrammarNode ruleTemp){
		if(ruleTemp.isLiteral()) return;
		
    	if(!ruleTemp.getName().startsWith("$"))
    		System.out.println("Name : " + ruleTemp.getName() + ", Value : " + ruleTemp.getValue());
    	List<GrammarNode> children = ruleTemp.getChildren();
    	if(children != null && children.size() > 0){
    		for(int i = 0; i < children.size(); ++i){
    			printTree(children.get(i));
    		}
    	}
	}
	
	/**
	 * Loads a grammar from a fixed path and prints the match tree, or "not matched", for three
	 * phrases.
	 */
	public static void main(String[] args){
		GrammarMatcher grammar = new GrammarMatcher();
		String path = "C:\\Users\\user\\work\\android\\workspace\\dev\\assets\\grammar.txt";
		grammar.loadFile(path);
		
		String test1 = "打开客厅三星电视";
		GrammarNode node1 = grammar.matchRule(test1);
		if(node1 != null){
			printTree(node1);
		}else
			System.out.println("not matched");
		
		String test2 = "浙江卫视";
		GrammarNode node2 = grammar.matchRule(test2);
		if(node2 != null){
			printTree(node2);
		}else
			System.out.println("not matched");
		
		String test3 = "声音大大大";
		GrammarNode node3 = grammar.matchRule(test3);
		if(node3 != null){
			printTree(node3);
		}else
			System.out.println("not matched");
	}
}
