/*
 * Reads an XML symbol file into lists of symbols, structures and enums. The constructor parses the
 * file only if it exists, and parseXml fills the lists in order. It reads symbols from
 * Symbols/Symbol, then enums and structures from DataTypes/DataType, and finally retypes every
 * symbol whose type names a parsed enum. If the file is missing or reading fails, the lists stay
 * null and the error is only printed.
 */
package com.cydalia.foxcfgr.editors.beckhoff;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public class AdsImportTpy
{
	private List<AdsSymbol> symbols = null;
	private List<AdsStructure> structures = null;
	private List<AdsEnum> enums = null;

	public AdsImportTpy(File file)
	{
		SAXReader reader = new SAXReader();
		if (file.exists())
		{
			Document doc = null;
			try
			{
				// do not resolve external entities
				reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
				reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				// Also keeps the parser from loading an external DTD that the file refers to.
				reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
				FileInputStream fis = new FileInputStream(file);
				try
				{
					doc = reader.read(fis);
				}
				finally
				{
					// The stream is closed even when read throws; the exception then reaches the
					// outer catch before parseXml runs.
					fis.close();
				}
				parseXml(doc);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	private void parseXml(Document tpyDoc)
	{
		// The lists are created step by step, so a missing element that throws later leaves
		// symbols filled while structures may still be null.
		symbols = new LinkedList<AdsSymbol>();

		Element rootElem = tpyDoc.getRootElement();
		Element symbolsElem = rootElem.element("Symbols");
		List<Element> symElems = symbolsElem.elements("Symbol");

		System.out.println("symElems=" + symElems.size());

		for (Element symElem:symElems)
		{
			AdsSymbol s = new AdsSymbol();
			Element nameElem = symElem.element("Name");
			// Static is attribute of Name; direction 1 = input, 2 = output
			String staticVal = nameElem.attributeValue("Static");
			// Any other or missing Static value leaves dir unset.
			if ("Input".equals(staticVal)){
				s.setDir(1);
			} else if ("Output".equals(staticVal)){
				s.setDir(2);
			}
			
			s.setName(nameElem.getStringValue());
			Element typeElem = symElem.element("Type");
			String typeStr = typeElem.getStringValue();
			s.setType(typeStr);
			// A non-numeric field stops the remaining ones, e.g. if IOffset fails then BitSize is
			// not read, yet the symbol is still added.
			try
			{
				Element igroupElem = symElem.element("IGroup");
				s.setIndexGroup(Integer.parseInt(igroupElem.getStringValue()));
				Element iOffsetElem = symElem.element("IOffset");
				s.setOffset(Integer.parseInt(iOffsetElem.getStringValue()));
				Element bitSizeElem = symElem.element("BitSize");
				s.setBitSize(Integer.parseInt(bitSizeElem.getStringValue()));
			}
			catch (NumberFormatException e)
			{
				System.out.println("error:"+e.getMessage());
			}
			System.out.println("Symbol:" + s);
			symbols.add(s);
		}
		
		structures = new LinkedList<AdsStructure>();
		enums = new LinkedList<AdsEnum>();
		Element dataTypesElem = rootElem.element("DataTypes");
		List<Element> dataTypeElems = dataTypesElem.elements("DataType");
		
		for (Element dataTypeElem:dataTypeElems)
		{
			try
			{
				Element nameElem = dataTypeElem.element("Name");
				String name = nameElem.getStringValue();
				
				Element typeTestElem = dataTypeElem.element("Type");
				// check for enum
				if (typeTestElem != null && "INT".equals(typeTestElem.getStringValue())){
					// this is an enum
					AdsEnum adsEnum = new AdsEnum();
					// Added before its entries are parsed, so a bad Enum number leaves the enum in
					// the list with only the entries read so far.
					enums.add(adsEnum);
					
					adsEnum.setName(name);
					List<AdsEnumEntry> entries = new LinkedList<AdsEnumEntry>();
					adsEnum.setEntries(entries);
					List<Element> subItemElems = dataTypeElem.elements("EnumInfo");
					for (Element subItemElem:subItemElems){
						Element tElem = subItemElem.element("Text");
						Element eElem = subItemElem.element("Enum");
						String enumText = tElem.getStringValue();
						String enumNum = eElem.getStringValue();
						
						AdsEnumEntry e = new AdsEnumEntry();
						e.setText(enumText);
						e.setNum(Integer.parseInt(enumNum));
						entries.add(e);
					}
				} else if (!name.startsWith("ARRAY")){
					// skip array
					// if not Enum, it's a structure
					AdsStructure adsStruct = new AdsStructure();
					adsStruct.setName(name);
					Element bitSizeElem = dataTypeElem.element("BitSize");
					adsStruct.setBitSize(Integer.parseInt(bitSizeElem.getStringValue()));
					List<Element> subItemElems = dataTypeElem.elements("SubItem");
					List<AdsSymDef> symDefs = new LinkedList<AdsSymDef>();
					adsStruct.setSymDefs(symDefs);

					System.out.println("Structure:" + adsStruct.getName());

					for (Element subItemElem:subItemElems)
					{
						AdsSymDef d = new AdsSymDef();
						symDefs.add(d);
						Element nElem = subItemElem.element("Name");
						d.setName(nElem.getStringValue());
						Element typeElem = subItemElem.element("Type");
						String typeStr = typeElem.getStringValue();
						d.setType(typeStr);
						Element oElem = subItemElem.element("BitOffs");
						// BitOffs is turned into whole bytes by integer division, e.g. 17 bits
						// gives offset 2, dropping the bit position within the byte.
						d.setOffset(Integer.parseInt(oElem.getStringValue())/8);
						Element sElem = subItemElem.element("BitSize");
						d.setBitSize(Integer.parseInt(sElem.getStringValue()));
					}
					// Added only after all sub-items parse, so a bad number drops the whole
					// structure.
					structures.add(adsStruct);
				}
		}
		catch (NumberFormatException e)
		{
			// Only number errors are caught per data type; a missing element throws further and
			// aborts the rest of the parse, including the enum marking below.
			System.out.println("error:"+e.getMessage());
		}
		}
		
		// mark symbols of an enum type as ENUM
		for (AdsEnum e: enums) {
			// Compares each symbol's type to each enum name exactly and replaces it with ENUM, so
			// the symbol no longer records which enum it used.
			for (AdsSymbol s:symbols){
				String type = s.getType();
				if (e.getName().equals(type)) {
					s.setType("ENUM");
				}
			}
		}
	}

	public List<AdsSymbol> getSymbols()
	{
		// Returns the live list, which is null if the file was missing or unreadable.
		return symbols;
	}

	public void setSymbols(List<AdsSymbol> symbols)
	{
		this.symbols = symbols;
	}

	public List<AdsStructure> getStructures()
	{
		return structures;
	}

	public void setStructures(List<AdsStructure> structures)
	{
		this.structures = structures;
	}
}
