// Stand-in for the Kookong SDK's model list data (not served): the list of models of a search.
package com.kookong.app.data;

import java.util.ArrayList;
import java.util.List;

public class ModelList {
	public List<Object> modelList = new ArrayList<Object>();
}
