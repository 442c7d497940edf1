package org.ralraria.wbemcmd.mof;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

import org.ralraria.wbem.cim.CIMClass;
import org.ralraria.wbem.cim.CIMDataType;
import org.ralraria.wbem.cim.CIMElement;
import org.ralraria.wbem.cim.CIMException;
import org.ralraria.wbem.cim.CIMFlavor;
import org.ralraria.wbem.cim.CIMInstance;
import org.ralraria.wbem.cim.CIMMethod;
import org.ralraria.wbem.cim.CIMNameSpace;
import org.ralraria.wbem.cim.CIMObjectPath;
import org.ralraria.wbem.cim.CIMParameter;
import org.ralraria.wbem.cim.CIMProperty;
import org.ralraria.wbem.cim.CIMQualifier;
import org.ralraria.wbem.cim.CIMQualifierType;
import org.ralraria.wbem.cim.CIMScope;
import org.ralraria.wbem.cim.CIMValue;
import org.ralraria.wbem.client.CIMClient;
import org.ralraria.wbemcfg.GlobalConfig;

/**
 * The fields are shared by every production method and by included files that are parsed through
 * the same object.
 */
public class MOFParse
{
	/* Variables used when parsing mof files */
    MOFStatus status;
    /**
     * Current lexer. mofPragma swaps it for a new one while an included file is parsed and
     * restores it afterwards, so every production reads from whichever file is being processed.
     */
    MOFLexer lex;
	String directory;

	boolean forceUpdate = false;
	boolean extendedMode = false;

    /**
     * aliasIdentifiers and aliasValues are parallel. Index i holds an alias name read in an
     * initializer and the empty CIMObjectPath placed in that value, which mofParse fills in later.
     * An alias used twice gets two entries.
     */
    Vector aliasIdentifiers = new Vector();
    Vector aliasValues = new Vector();
    /**
     * instancesPaths and instancesToCreate are parallel. Index i holds a parsed instance and the
     * object path built from its class name and key values. instanceDeclaration fills both, and
     * mofParse reads them after parsing ends.
     */
    Vector instancesPaths = new Vector();
    Vector instancesToCreate = new Vector();
	
	/**
	 * Scratch buffer for joining adjacent string literals in stringSequence and constantValue;
	 * each use clears it first.
	 */
	StringBuffer strBuf = new StringBuffer();

	/* Namespace currently in use while parsing */
	CIMNameSpace currentNameSpace = null;
    CIMNameSpace callerNameSpace = null;
	
	/**
	 * Reports whether namespace nsn exists by enumerating namespaces from a path rooted at nsn and
	 * looking for a case-insensitive match of nsn itself. A CIMException, a null enumeration or no
	 * match all give false.
	 */
	private boolean nameSpaceOk(final CIMClient cc, String nsn) {
		try {
			// Asked from the namespace itself, which lists itself when it exists.
			Enumeration elist = cc.enumNameSpace(new CIMObjectPath("",nsn),true);
			Vector v = new Vector();
			if(elist != null) {
				while(elist.hasMoreElements()) {
					if( ((String)elist.nextElement()).equalsIgnoreCase(nsn)) {
						return true;
					}
				}
			}
		}
		catch(CIMException e) { }



		return false;
	}

    CIMObjectPath  makeCIMObjectPath(String name) {
        CIMObjectPath cop = new CIMObjectPath(name);
        cop.setNameSpace(currentNameSpace.getNameSpace());
        return cop;
    }

	/**
	 * Reads one or more adjacent string literals and returns them joined, e.g. "ab" "cd" gives
	 * abcd. The first token that is not a string is pushed back so the caller reads it next. A
	 * single literal is returned without touching strBuf.
	 */
	String stringSequence() throws MOFParseFailException {
		MOFToken tk = lex.token();
		if(tk.id != MOFToken.STRING_VALUE) {
			throw new MOFParseException(tk,"Required at least one string");
		}

		String str = tk.tokenString();
		tk = lex.token();
		if(tk.id == MOFToken.STRING_VALUE) {
			strBuf.setLength(0);
			strBuf.append(str);
			do {
				strBuf.append(tk.tokenString());
				tk = lex.token();
			} while (tk.id == MOFToken.STRING_VALUE);
			str = strBuf.toString();
		}
		lex.setLookAhead(tk);
		return str;
	}

    /**
     * Consumes exactly one token and throws unless its id equals val; pos only names the
     * declaration in the message. The token stays consumed either way, because no look-ahead is
     * restored.
     */
    void checkToken(String pos,int val) throws MOFParseException {
      MOFToken tk = lex.token();
      if(tk.id != val) {
        throw new MOFParseException(tk,"Missing token in \"" + pos
			+ "\" declaration wanted " + MOFToken.tokenName(val));
      }
    }
	
	/* Here because the dataType function needs to get built only once */
	CIMDataType[] typeInfo;

    /**
     * Maps a type keyword token to its CIMDataType through a table indexed by token id, built on
     * first use and reused after that. Any id without an entry, such as an identifier, gives null,
     * which callers take as "not a built-in type" before trying a reference. The table is sized by
     * getMaxID and indexed directly by tk.id.
     */
    CIMDataType dataType(MOFToken tk) {
		if(typeInfo == null) {
				typeInfo = new CIMDataType[tk.getMaxID()];
				typeInfo[tk.DT_UINT8] 	 = new CIMDataType(1);
				typeInfo[tk.DT_SINT8] 	 = new CIMDataType(2);
				typeInfo[tk.DT_UINT16] 	 = new CIMDataType(3);
				typeInfo[tk.DT_SINT16] 	 = new CIMDataType(4);
				typeInfo[tk.DT_UINT32] 	 = new CIMDataType(5);
				typeInfo[tk.DT_SINT32] 	 = new CIMDataType(6);
				typeInfo[tk.DT_UINT64] 	 = new CIMDataType(7);
				typeInfo[tk.DT_SINT64] 	 = new CIMDataType(8);
				typeInfo[tk.DT_REAL32] 	 = new CIMDataType(11);
				typeInfo[tk.DT_REAL64] 	 = new CIMDataType(12);
				typeInfo[tk.DT_CHAR16] 	 = new CIMDataType(14);
				typeInfo[tk.DT_STR] 	 = new CIMDataType(9);
				typeInfo[tk.DT_BOOL] 	 = new CIMDataType(10);
				typeInfo[tk.DT_DATETIME] = new CIMDataType(13);
		}
		return typeInfo[tk.id]; 
   }

    /**
     * Called after the opening bracket has been read. Turns intype into its array type; a size
     * such as [4] records length 4, and anything other than the closing bracket after the optional
     * number fails the declaration.
     */
    CIMDataType array(CIMDataType intype) throws MOFParseFailException {
		// If length is 0  ie[] then array is of indeterminate length
		CIMDataType adn;
		MOFToken tk = lex.token();
		if(tk.id == MOFToken.DECIMAL_VALUE) {
			adn = new CIMDataType(intype.findArrayType(intype.getType()),tk.tokenNumber());
			tk = lex.token();
		}
		else {
			adn = new CIMDataType(intype.findArrayType(intype.getType()));
		}
		if(tk.id != MOFToken.CLOSE_SQU_BRA) {
			throw new MOFParseFailException(tk,"Badly constructed array declaration");
		}
		return adn;
    }

    /* This is the production for the initializer, including alias references */
    CIMValue initializer(MOFToken tk) throws MOFParseFailException {
		// An alias reference yields a value holding a fresh, empty path. The same path object goes
		// into aliasValues, so when mofParse fills it in later, the value already set on the
		// property changes too.
		if(tk.id == MOFToken.ALIAS_IDENTIFIER) {
			/* We create a CIMObjectPath so validation can be done later */
			CIMObjectPath cop = new CIMObjectPath();
			CIMValue cv = new CIMValue(cop);
            /* Add the cop and the alias to some lookup tables */
            aliasIdentifiers.addElement(tk.tokenString());
            aliasValues.addElement(cop);
			return cv;
		}
		
		// Otherwise the token is pushed back and a single constant is tried first. constantValue
		// consumes the token before throwing on '{', so it is pushed back again for
		// arrayInitializer to re-read.
		lex.setLookAhead(tk);
		try {
			return constantValue();
		} catch (MOFParseException pe) {
			// must be an array so
		
			lex.setLookAhead(tk);
			return arrayInitializer();
		}
    }

 
    /**
     * Reads one literal token and returns a CIMValue built from the token text and a predefined
     * type chosen by token kind. The four integer notations share one type id; reals, chars and
     * strings each have their own; true and false share one; and null has its own. No numeric
     * conversion happens here.
     */
    CIMValue constantValue() throws MOFParseFailException
    {
		MOFToken tk;
		int tkint;
		int id;
		String str;
	  
        if((tkint = (tk = lex.token()).id) == MOFToken.DECIMAL_VALUE) { 
			id = 5; 
			str = tk.tokenString();
		}
		else if(tkint == MOFToken.BINARY_VALUE) {
			id = 5; 
			str = tk.tokenString();
		}
		else if(tkint == MOFToken.OCTAL_VALUE) { 
			id = 5; 
			str = tk.tokenString();
		}
		else if(tkint == MOFToken.HEX_VALUE) {
			id = 5; 
			str = tk.tokenString();
		}
		else if(tkint == MOFToken.REAL_VALUE) { 
			id = 11; 
			str = tk.tokenString();
		}
		else if(tkint == MOFToken.CHAR_VALUE) { 
			id = 14; 
			str = tk.tokenString();
		}
		else if(tkint == MOFToken.STRING_VALUE) {
			// Adjacent string literals are joined as in stringSequence, and the first token that
			// is not a string is pushed back.
			id = 9;
			str = tk.tokenString();
			tkint = (tk = lex.token()).id;
			if(tkint == MOFToken.STRING_VALUE) {
				strBuf.setLength(0);
				strBuf.append(str);
				do {
					strBuf.append(tk.tokenString());
					tkint = (tk = lex.token()).id;
				} while (tkint == MOFToken.STRING_VALUE);
				str = strBuf.toString();
			}
			lex.setLookAhead(tk);
		}
		else if(tkint == MOFToken.NULL_VALUE) {
			// Null, true and false carry fixed upper-case text rather than the token's own
			// spelling.
			str = new String("NULL");
			id = 43;
		} 
		else if(tkint == MOFToken.TRUE_VALUE) {
			str = new String("TRUE");
			id = 10;
		}
		else if(tkint == MOFToken.FALSE_VALUE) {
			str = new String("FALSE");
			id = 10;
		}
		else {
			// Any other token, including '{', throws the recoverable exception that initializer
			// relies on to fall back to an array.
			throw new MOFParseException(tk,"Expected a constant");
		}

		return new CIMValue(str,CIMDataType.getPredefinedType(id));
	}
 

	/**
	 * Parses '{' constant {, constant} '}' into a CIMValue holding a Vector of the element values
	 * and an array type whose length is the element count, e.g. {1, 2, 3} gives three elements and
	 * length 3.
	 */
	CIMValue arrayInitializer() throws MOFParseFailException {
		Vector vect = new Vector();
		CIMValue si;
		CIMDataType dt = null;
		int arraylen = 0;
		MOFToken tk = null;


      checkToken("Array Initializer",MOFToken.OPEN_CUR_BRA);

      do {
		 si = constantValue();

		 if(dt == null) {
			dt = si.getType();
		 }
		 else {
			// The first element fixes the type id and each later one must match it, so {1, "a"}
			// fails. A decimal and a hex literal share one id, so they may be mixed.
			if(si.getType().getType() != dt.getType()) {
				throw new MOFParseException(tk,"Bad array initialization list - mixed types");
			}
		 }
				
	  	 vect.addElement(si.getValue()); // the element's text, cast to the declared type later
	 	 arraylen++;
	 	 tk = lex.token();
	  } while(tk.id == MOFToken.COMMA);


      // The list must end with '}'. A missing comma or any other token after an element fails
      // here.
      if(tk == null || tk.id != MOFToken.CLOSE_CUR_BRA) {
        throw new MOFParseException(tk,"Bad array initialization list");
      }
	  // The do-loop always reads at least one element, so dt is set and the array type is built
	  // from it with the counted length.
	  if(dt != null) {
		  dt = new CIMDataType(dt.findArrayType(dt.getType()),arraylen);
	  }
	  return new CIMValue(vect,dt);
    }

    /**
     * Handles the optional "= initializer" part. With no '=', tk is pushed back and a
     * MOFParseException tells the caller there is no default; all four callers catch it and carry
     * on. Once '=' is seen, any failure in the initializer becomes MOFParseFailException, so it
     * cannot pass for an absent default.
     */
    CIMValue defaultValue(MOFToken tk) throws MOFParseFailException {
      if(tk.id != MOFToken.EQUAL) {
        lex.setLookAhead(tk);
        throw new MOFParseException("no default value");
      }
      try {
          return(initializer(lex.token()));
      } catch (MOFParseException mpe) {
        throw new MOFParseFailException("Failed to parse default value\n" + mpe);
      }
    }

    /**
     * Parses FLAVOR ( name {, name} ) in a qualifier type declaration and appends each flavor to
     * flavors. Each flag starts true and is cleared when its flavor is seen, so a repeat falls to
     * the error branch, e.g. FLAVOR(TOSUBCLASS, TOSUBCLASS) fails on the second entry.
     */
    void defaultFlavor(Vector flavors) throws MOFParseException {
      boolean sflag = true;
      boolean aflag = true;
      boolean iflag = true;
      boolean qflag = true;
      boolean tflag = true;

      int tkint;
      MOFToken tk = null;
      checkToken("Flavor",MOFToken.FLAVOR);
      checkToken("Flavor",MOFToken.OPEN_BRA);
      do {
        tkint = (tk = lex.token()).id;
        // SCHEMA clears no flag, so it may appear any number of times.
        if(tkint == MOFToken.SCHEMA) { /* this one is not a true flavor - ignore it */ }
        else if(sflag && tkint == MOFToken.ENABLEOVERRIDE) {
          sflag = false;
          flavors.addElement(CIMFlavor.getFlavor(1));
        } 
        else if(aflag && tkint == MOFToken.DISABLEOVERRIDE) {
          aflag = false;
          flavors.addElement(CIMFlavor.getFlavor(2));
        } 
        else if(iflag && tkint == MOFToken.RESTRICTED) {
          iflag = false;
          flavors.addElement(CIMFlavor.getFlavor(3));
        } 
        else if(qflag && tkint == MOFToken.TOSUBCLASS) {
          qflag = false;
          flavors.addElement(CIMFlavor.getFlavor(4));
        } 
        else if(tflag && tkint == MOFToken.TRANSLATABLE) {
          tflag = false;
          flavors.addElement(CIMFlavor.getFlavor(5));
        }
		else {
	        throw new MOFParseException(tk,"Missing or bad meta element in flavor");
		}
    
        tk = lex.token();
      } while (tk.id == MOFToken.COMMA);
      
      if (tk != null) {
        // A list that holds only SCHEMA leaves every flag set and is rejected here as naming no
        // flavor.
        if(sflag && aflag && iflag && qflag && tflag) {
	      throw new MOFParseException(tk,"At least one flavor must be specified");
	    }
        if(tk.id != MOFToken.CLOSE_BRA) {
          throw new MOFParseException(tk,"Bad flavor list");
        }
      }
	  else {
		throw new MOFParseException("At least one flavor must be specified");
	  }
    }

    void mofPragma(CIMClient cc) throws MOFParseFailException
    {
		String pathname;
		MOFLexer oldlex;

		MOFToken tkid = lex.tokenIdentifier();
		if(tkid.id != MOFToken.IDENTIFIER) {
			throw new MOFParseException(tkid,"Missing identifier in pragma declaration\nFound token " + tkid.tokenName());
		}
		checkToken("Pragma",MOFToken.OPEN_BRA);
		
		String pragmaval = stringSequence();

		checkToken("Pragma",MOFToken.CLOSE_BRA);

		if(tkid.tokenString().equalsIgnoreCase("include")) {
			// The including lexer is saved, and a fresh one loads the named file and is parsed to
			// its end. Classes and qualifier types from the included file reach the server at
			// once, while its instances join the same deferred queue.
			oldlex = lex;
			lex = new MOFLexer(status);
			// Resolved against the folder of the including file; an absolute name is kept.
			pathname = new File(pragmaval).isAbsolute() ? pragmaval
				: new File(new File(oldlex.getPathName()).getAbsoluteFile().getParentFile(), pragmaval).getPath();
			lex.load(pathname);
			try {
				mofSpecification(cc);
			}
            catch(CIMException ce) {
				throw new MOFParseException("Failed to include file " + pathname + "\nCIM Error:" + ce);
			}
            catch(MOFParseFailException ce) {
				throw new MOFParseException("Failed to include file " + pathname + "\n" + ce);
			}
			// Reached only when the included file parsed without error. On failure the exception
			// leaves first, so lex still refers to the included file's lexer when mofParse reports
			// the line number.
			lex = oldlex;
			// Tells the status sink that the including file is current again.
			status.fileOpened(lex.getPathName());
		}  
		else if(tkid.tokenString().equalsIgnoreCase("namespace")) {
			/* 
			 * first we should see if the namespace exists on the cimom if not then spit out an error 
			 * otherwise we should update
			 */
			if(nameSpaceOk(cc,pragmaval)) {
				/* Update the current namespace */
				currentNameSpace.setNameSpace(pragmaval);
			}
			else { /* Namespace does not exist */
				// A missing namespace is an error unless forceUpdate is set. In that case it is
				// created on the host of the current namespace and then selected.
				if(!forceUpdate) {
			    	throw new MOFParseException(tkid,"Namespace " + pragmaval + " does not exist");
				}
				else { /* create namespace */
					try {
						cc.createNameSpace(new CIMNameSpace(currentNameSpace.getHost(),pragmaval));
						/* Update the current namespace */
						currentNameSpace.setNameSpace(pragmaval);
					} catch (CIMException ce) {
						throw new MOFParseException(tkid,"Failed to create namespace " + pragmaval);
					}
				}
			}
		}
    }


    /**
     * Parses QUALIFIER name : type [array] [= default] , SCOPE ( ... ) [, FLAVOR ( ... )] ; after
     * the QUALIFIER keyword, then registers the qualifier type in the current namespace. The scope
     * list uses the same one-flag-per-entry scheme as defaultFlavor, so a repeated scope name is
     * rejected.
     */
    void qualifierDeclaration(CIMClient cc) throws CIMException,MOFParseFailException
    {
		CIMDataType datatype, arraydecl;
		CIMValue dvn = null;
		Vector flavor = new Vector();
		Vector scope = new Vector();
		MOFToken tkid;
		String qualifierName;
		MOFToken tk;
		CIMQualifierType cimQualifierType;

      boolean sflag = true;
      boolean cflag = true;
      boolean aflag = true;
      boolean iflag = true;
      boolean qflag = true;
      boolean pflag = true;
      boolean rflag = true;
      boolean mflag = true;
      boolean yflag = true;
      boolean paflag = true;
      int tkint;

      tkid = lex.tokenIdentifier();
      if(tkid.id != MOFToken.IDENTIFIER) {
          throw new MOFParseException(tkid,"Missing identifier in qualifier declaration");
      }
      else {
          qualifierName = tkid.tokenString();
      }
      checkToken("QUALIFIER",MOFToken.COLON);
      tk = lex.token();
      // Only built-in types are allowed here. An unknown keyword gives null and aborts the
      // declaration.
      datatype = dataType(tk);
      if(datatype == null) { 
        throw new MOFParseFailException("No data type found for qualifier");
      }
      else if((tk = lex.token()).id == MOFToken.OPEN_SQU_BRA) {
        datatype = array(datatype);
        tk = lex.token();
      }
      // When no default is given, defaultValue pushes tk back and dvn stays null, so the following
      // comma check reads that same token.
      try {
        dvn = defaultValue(tk);
      } catch (MOFParseException me) {}

      checkToken("QUALIFIER",MOFToken.COMMA);
      checkToken("QUALIFIER",MOFToken.SCOPE);
      checkToken("QUALIFIER",MOFToken.OPEN_BRA);

      do {
        tkint = (tkid = lex.token()).id; /* Only allowed one of these */
        if(sflag && tkint == MOFToken.SCHEMA) {
          sflag = false;
          scope.addElement(new CIMScope(1));
        } 
        else if(cflag && tkint == MOFToken.CLASS) {
          cflag = false;
          scope.addElement(new CIMScope(2));
        }
        else if(aflag && tkint == MOFToken.ASSOCIATION) {
          aflag = false;
          scope.addElement(new CIMScope(3));
        } 
        else if(iflag && tkint == MOFToken.INDICATION) {
          iflag = false;
          scope.addElement(new CIMScope(4));
        } 
        else if(pflag && tkint == MOFToken.PROPERTY) {
          pflag = false;
          scope.addElement(new CIMScope(5));
        } 
        else if(rflag && tkint == MOFToken.REFERENCE) {
          rflag = false;
          scope.addElement(new CIMScope(6));
        } 
        else if(mflag && tkint == MOFToken.METHOD) {
          mflag = false;
          scope.addElement(new CIMScope(7));
        } 
        else if(yflag && tkint == MOFToken.ANY) {
          yflag = false;
          scope.addElement(new CIMScope(10));
        }
        else if(paflag && tkint == MOFToken.PARAMETER) {
            paflag = false;
          scope.addElement(new CIMScope(8));
        }
        else {
          throw new MOFParseException(tkid,"Missing or bad meta element in QUALIFIER");
        }
  
        tkint = (tkid = lex.token()).id;
        if(tkint == MOFToken.CLOSE_BRA) {
          if(sflag && cflag && aflag && iflag && qflag && pflag 
						&& rflag && mflag && yflag && paflag) {
            throw new MOFParseException(tkid,"No meta element specified in QUALIFIER");
          }
          break;
        }
        else if(tkint != MOFToken.COMMA) {
          throw new MOFParseException(tkid,"Expected a comma in QUALIFIER");
        }
      } while(1==1);
      // A comma after the scope list brings in the optional flavor list; otherwise this token must
      // already be the closing semicolon.
      tk = lex.token();
      if(tk.id == MOFToken.COMMA) {
        try {
          defaultFlavor(flavor);
          tk = lex.token();
        } catch (MOFParseException pe) {
          throw new MOFParseFailException("Failed to parse default flavor qualifier declaration\n" +
             pe);
        }
      }
 
      if(tk.id != MOFToken.SEMICOLON) {
        throw new MOFParseFailException("Failed to locate semicolon in qualifier declaration");
      }

	  // The qualifier type is assembled only after the whole declaration has parsed, so a syntax
	  // error sends nothing to the server.
	  cimQualifierType = new CIMQualifierType();
      CIMObjectPath cop = makeCIMObjectPath(qualifierName);
	  cimQualifierType.setName(qualifierName);
	  cimQualifierType.setDefaultValue(dvn);
	  cimQualifierType.setType(datatype);
	  for(int i=0; i<flavor.size(); i++) {
		  cimQualifierType.addFlavor((CIMFlavor)flavor.elementAt(i));
	  }
	  for(int i=0; i<scope.size(); i++) {
		  cimQualifierType.addScope((CIMScope)scope.elementAt(i));
	  }
	  // Any server error other than already-exists, or already-exists without forceUpdate, leaves
	  // as a CIMException and ends mofSpecification.
	  try {
		  cc.createQualifierType(cop,cimQualifierType);
	  } catch(CIMException ce) {
		  // With forceUpdate an existing qualifier type is replaced.
		  if(!forceUpdate || !"CIM_ERR_ALREADY_EXISTS".equals(ce.getID())) throw ce;
		  cc.setQualifierType(cop,cimQualifierType);
	  }
    }

    /* It is valid for a qualifier not to receive an initializer value only if it is bool */
    CIMQualifier qualifier() throws MOFParseFailException
    {
        MOFToken tk;
        CIMValue value = null;
        MOFToken tkid;
        String identifier = null;
        Vector flavor = new Vector();
	
        // Parses one qualifier inside a qualifier list: a name, then '(constant)', an array
        // initializer '{...}', or nothing.
        tkid = lex.tokenIdentifier();
        if(tkid.id != MOFToken.IDENTIFIER) {
            throw new MOFParseException(tkid,"Missing identifier in qualifier declaration");
		}
		else {
			identifier = tkid.tokenString();
        }
        // Only the first token after the name decides the value form. Any other token stays in tk
        // and is checked as the possible ':' of a flavor list.
        tk = lex.token();
        if(tk.id == MOFToken.OPEN_BRA) {
			value = constantValue();
			checkToken("qualifier instance",MOFToken.CLOSE_BRA);
			tk = lex.token();
        } 
		else if(tk.id == MOFToken.OPEN_CUR_BRA) {
			lex.setLookAhead(tk);
			value = arrayInitializer();
			tk = lex.token();
		} 
		else {
			// A bare name, as in [Key], gets the text true with the type id that constantValue
			// gives TRUE and FALSE.
			value = new CIMValue("true", CIMDataType.getPredefinedType(10));
		}

        // After ':', flavors are read until a token that is not one, and that token is pushed
        // back. Unlike defaultFlavor, repeats are kept and no commas separate entries, so ":
        // DISABLEOVERRIDE TOSUBCLASS" gives two flavors.
        if(tk.id == MOFToken.COLON) { /* Look for flavour */
			int count = 0;
            int id;
            do {
                tk = lex.token();
                id = tk.id;
                if(id == MOFToken.ENABLEOVERRIDE) {
                    flavor.addElement(CIMFlavor.getFlavor(1));
                } 
                else if(id == MOFToken.DISABLEOVERRIDE) {
                    flavor.addElement(CIMFlavor.getFlavor(2));
                } 
                else if(id == MOFToken.RESTRICTED) {
                    flavor.addElement(CIMFlavor.getFlavor(3));
                } 
                else if(id == MOFToken.TOSUBCLASS) {
                    flavor.addElement(CIMFlavor.getFlavor(4));
                } 
                else if(id == MOFToken.TRANSLATABLE) {
                    flavor.addElement(CIMFlavor.getFlavor(5));
                }
				else {
					lex.setLookAhead(tk);
			        // A colon followed by no flavor at all is an error.
			        if(count == 0) {
			            throw new MOFParseException(tkid,"Require at least one flavor");
					}
					break;
				}
			  count++;
			} while(1==1);
        } 
        else {
          lex.setLookAhead(tk);
        }
		// Each qualifier carries its own qualifier type, whose data type comes from the value and
		// whose flavors come from the list just read.
		CIMQualifierType qtype = new CIMQualifierType();
		qtype.setType(value.getType());
		/* scope is left unset on this qualifier type */
		if(value != null) {
			for(int i=0; i < flavor.size(); i++) {
				qtype.addFlavor((CIMFlavor)flavor.elementAt(i));
			}
		}
		CIMQualifier qual = new CIMQualifier( identifier,qtype);
		qual.setValue(value);
		return qual;
    }

    /**
     * Called after '['. Reads comma-separated qualifiers up to ']' and returns them in source
     * order. At least one is required, because qualifier() runs before any separator test.
     */
    Vector qualifierList() throws MOFParseFailException {
		Vector v = new Vector();
		MOFToken tk;

		do {
		  v.addElement(qualifier());
		  tk = lex.token();
		} while(tk.id == MOFToken.COMMA);

		if(tk.id != MOFToken.CLOSE_SQU_BRA) {
		  throw new MOFParseException(tk,"Bad array initialization list");
		}
		return v;
	}

    // A missing alias throws MOFParseException so the caller can continue;
    // a malformed alias throws MOFParseFailException
    String alias() throws MOFParseFailException
    {
        MOFToken tk = lex.token();
        if(tk.id != MOFToken.AS) {
            lex.setLookAhead(tk);
            throw new MOFParseException("no alias");
		}
		else {
			MOFToken tkid = lex.token();
			if(tkid.id != MOFToken.ALIAS_IDENTIFIER) {
				throw new MOFParseFailException(tkid, "Missing alias in AS declaration");
			}
			// The alias text is returned as the lexer gives it; mofParse compares it
			// case-insensitively with alias references.
			return tkid.tokenString();
        }
    }

    // A missing superclass throws MOFParseException so the caller can continue;
    // a malformed superclass declaration throws MOFParseFailException
    String superClass() throws MOFParseFailException
    {
        MOFToken tk = lex.token();
        if(tk.id != MOFToken.COLON) {
            lex.setLookAhead(tk);
            throw new MOFParseException("no superClass declaration");
        }
		else {
			// The superclass name is read with the same lexer call that classDeclaration uses for
			// the class name.
			MOFToken tkid = lex.className();
			if(tkid.id != MOFToken.IDENTIFIER) {
				throw new MOFParseFailException(tkid, "Missing classname in declaration");
			}
			return tkid.tokenString();
        }
    }

    
    /**
     * Parses one method parameter: optional qualifiers, a built-in type or a class name followed
     * by REF, then the name and an optional array suffix. For example, Disk REF Target gives a
     * reference type naming Disk.
     */
    CIMParameter parameter() throws MOFParseFailException {
        CIMDataType datatype;
        Vector qualList = null;
        CIMDataType afn = null;
        MOFToken tk, tkid;
        CIMParameter pm = new CIMParameter();
        tk = lex.token();
        if(tk.id == MOFToken.OPEN_SQU_BRA) {
            qualList = qualifierList();
            pm.setQualifiers(qualList);
            tk = lex.token();
        }
        if((datatype = dataType(tk)) == null) {
            // A type that is not built in must be an identifier directly followed by REF, or the
            // parameter fails.
            if(tk.id == MOFToken.IDENTIFIER) {
                checkToken("property ref declaration",MOFToken.REF);
                datatype = new CIMDataType(tk.tokenString());
			}
			else {
				throw new MOFParseFailException(tk, "Bad data type for property");
            }
        }
        tkid = lex.tokenIdentifier();
        if(tkid.id != MOFToken.IDENTIFIER) {
            throw new MOFParseException(tkid, "Missing parameter name");
        } 
        // The array suffix follows the name, as in uint8 Data[], and wraps the type already
        // chosen.
        if((tk = lex.token()).id == MOFToken.OPEN_SQU_BRA) {
            datatype = array(datatype);
        } 
        else {
            lex.setLookAhead(tk);
        }
        pm.setType(datatype);
        pm.setName(tkid.tokenString());
        return pm;
    }
    

    /**
     * Finishes a property after classFeature has read its qualifiers, type and name: an optional
     * array suffix, an optional default, then ';'. A qualifier named exactly OVERRIDE
     * (case-sensitive) supplies the overridden property's name from its value.
     */
    CIMProperty propertyDeclaration(Vector qfn,CIMDataType datatype,String propertyName,String className) throws CIMException,MOFParseFailException {
        MOFToken tk;
        CIMProperty cp = new CIMProperty();

        cp.setName(propertyName);
        tk = lex.token();
        if(tk.id == MOFToken.OPEN_SQU_BRA) {
            datatype = array(datatype);
            tk = lex.token();
        }
		cp.setType(datatype);

        // No default leaves the value unset, but a malformed default still fails.
        try {
            cp.setValue(defaultValue(tk));
        } catch (MOFParseException pe) {}
        checkToken("property declaration",MOFToken.SEMICOLON);
		if(qfn != null) {
			cp.setQualifiers(qfn);
			for(int i=0; i<qfn.size(); i++) {
				CIMQualifier qual = (CIMQualifier)qfn.elementAt(i);
				if(qual.getName().equals("OVERRIDE")) {
					cp.setOverridingProperty((String)qual.getValue().getValue());
				}
			}
		}

		if(className != null) {
			cp.setOriginClass(className);
		}
		
		return cp;
    }


    /**
     * Finishes ClassName REF name [= value] ; after classFeature has consumed the class name and
     * REF. The property's type is a reference to srcClassName.
     */
    CIMProperty referenceDeclaration(Vector qfn, String srcClassName, String className) throws CIMException,MOFParseFailException {
        CIMProperty cp = new CIMProperty();

		if(className != null) {
			cp.setOriginClass(className);
		}
	  
		cp.setType(new CIMDataType(srcClassName));

        MOFToken tkid = lex.tokenIdentifier();
        if(tkid.id != MOFToken.IDENTIFIER) {
            throw new MOFParseException(tkid, "Missing propertyname");
        }
		cp.setName(tkid.tokenString());

        // The default goes through the general initializer, so an alias becomes a placeholder
        // path. A string literal stays a string value here, unlike in valueInitializer, which
        // parses it into a path.
        try {
            cp.setValue(defaultValue(lex.token()));
        } catch (MOFParseException pe) {}

        checkToken("property declaration",MOFToken.SEMICOLON);

		if(qfn != null) {
			cp.setQualifiers(qfn);
			for(int i=0; i<qfn.size(); i++) {
				CIMQualifier qual = (CIMQualifier)qfn.elementAt(i);
				if(qual.getName().equals("OVERRIDE")) {
					cp.setOverridingProperty((String)qual.getValue().getValue());
				}
			}
		}

		if(className != null) {
			cp.setOriginClass(className);
		}

		return cp;
    }
   
    
    /**
     * Called after the '(' of a method. Reads comma-separated parameters up to ')' and then ';';
     * an empty list such as Reset(); leaves parameters unset. Any parameter error, including a
     * missing name, becomes a hard failure.
     */
    CIMMethod methodDeclaration(Vector qfn, CIMDataType datatype, String methodName, String className)
        throws MOFParseFailException {
        MOFToken tk;
        CIMMethod cp = new CIMMethod();
		
		cp.setName(methodName);

        Vector parameters = new Vector();
        tk = lex.token();
        if(tk.id != MOFToken.CLOSE_BRA) {
            lex.setLookAhead(tk);
            try {
                do {
                    parameters.addElement(parameter());
                    tk = lex.token();
                } while(tk.id == MOFToken.COMMA);
            }
			catch(MOFParseException pe) {
				throw new MOFParseFailException("Failed to process parameters in method\n" + pe);
			}
        }
        if(parameters.size() > 0) {
			cp.setParameters(parameters);
        }

        // The loop stops at the first token that is not a comma, and that token must be the
        // closing parenthesis.
        if(tk.id != MOFToken.CLOSE_BRA) {
            throw new MOFParseException(tk,"Bad parameter list for method");
        }
        checkToken("method declaration",MOFToken.SEMICOLON);

		if(qfn != null) {
			cp.setQualifiers(qfn);
			for(int i=0; i<qfn.size(); i++) {
				CIMQualifier qual = (CIMQualifier)qfn.elementAt(i);
				if(qual.getName().equals("OVERRIDE")) {
					cp.setOverridingMethod((String)qual.getValue().getValue());
				}
			}
		}

		if(className != null) {
			cp.setOriginClass(className);
		}

    	// datatype is the method's return type, read before the name.
    	cp.setType(datatype);

		return cp;
	}

    /**
     * Parses one property, method or reference and returns it as a CIMElement. After optional
     * qualifiers, a built-in type and a name lead to a method when '(' follows, or to a property
     * otherwise. An identifier where the type should be is taken as a reference's class name and
     * must be followed by REF.
     */
    CIMElement classFeature(boolean isAssocation,String className)
        throws CIMException,MOFParseFailException
    {
        Vector qfn = null;
        CIMDataType datatype;
        MOFToken tk;

        tk = lex.token();
        // Get qualifiers
        if(tk.id == MOFToken.OPEN_SQU_BRA) {
            qfn = qualifierList();
            tk = lex.token();
        }

        datatype = dataType(tk);
        if(datatype == null) {
            // References are accepted in any class when strict parsing is off, and in associations
            // always. In a plain class under strict parsing, the token is pushed back and a
            // recoverable error is raised.
            if (GlobalConfig.strictParse == false || isAssocation == true) {
                if (tk.id == MOFToken.IDENTIFIER) {
                    String dstClassName = tk.tokenString();
                    tk = lex.token();
                    if (tk.id == MOFToken.REF) {
                        return referenceDeclaration(qfn, dstClassName, className);
                    }
                    throw new MOFParseFailException("Failed to locate ref token\nFound " + tk.tokenName());
                }
            }
            else {
                lex.setLookAhead(tk); 
                throw new MOFParseException("Failed to find data type");
            }
			// Reached when references are allowed but the token is neither a built-in type nor an
			// identifier.
			throw new MOFParseFailException("Expected either a property/method name or a class identifier for a reference");
        }
        else {
            tk = lex.tokenIdentifier();
            String entityName = tk.tokenString();
			if(entityName == null) {
				throw new MOFParseFailException("Missing propertyname or methodname");
			}
            tk = lex.token();
            // One token of look-ahead separates methods from properties: '(' after the name means
            // a method, and anything else is pushed back for propertyDeclaration.
            if(tk.id == MOFToken.OPEN_BRA) {
                return methodDeclaration(qfn, datatype,entityName,className);
            }
            lex.setLookAhead(tk);
            return propertyDeclaration(qfn, datatype,entityName,className);
        }
    }

    /**
     * Parses class Name [AS alias] [: Super] { features } ; after the CLASS token, with iqn as the
     * qualifiers read before it. Features are collected first and added on '}', then the class is
     * sent to the current namespace in a single call.
     */
    void classDeclaration(CIMClient cc, Vector iqn) throws CIMException, MOFParseFailException {

      try {
        MOFToken tkid;
        String className;
        Vector icfn = new Vector(); // list of elements - i.e. CIMProperties and CIMMethods
        String aliasName = null;

        tkid = lex.className();
        if(tkid.id != MOFToken.IDENTIFIER) {
            throw new MOFParseException(tkid,"Missing classname in pragma declaration");
        }
		else {
			className = tkid.tokenString();
            CIMClass cimClass = new CIMClass();
            CIMObjectPath cop = makeCIMObjectPath(className);
			cimClass.setName(className);
        	if(iqn != null) {
            	cimClass.setQualifiers(iqn); 
			}

            try {
                aliasName = alias();
            } catch(MOFParseException pe) {}
            
            // The alias and the superclass are both optional; an absent one signals
            // MOFParseException and parsing continues.
            try {
                cimClass.setSuperClass(superClass());
            } catch (MOFParseException pe) {}

            checkToken("class declaration",MOFToken.OPEN_CUR_BRA);
            do {
                // Each pass either sees '}' and finishes the class, or pushes the token back and
                // parses one more feature.
                MOFToken tk = lex.token(); // Assume a class feature
                if(tk.id == MOFToken.CLOSE_CUR_BRA) {
					// Add each element (property/method) to the class
					int fSize = icfn.size();
					// Methods and properties are told apart by runtime type; references are
					// CIMProperty objects as well.
					for(int i=0; i<fSize;i++) {
					   CIMElement ce = (CIMElement)icfn.elementAt(i);
					   if( ce instanceof CIMMethod) {
					   	cimClass.addMethod((CIMMethod)ce);
					   }
					   else {
					  	 cimClass.addProperty((CIMProperty)ce);
					   }
					}
                  checkToken("class declaration",MOFToken.SEMICOLON);
                  				
				  // On already-exists with forceUpdate, the class is replaced with setClass. Other
				  // server errors go to status.errorHandler: a result of -1 rethrows the error and
				  // stops parsing, and any other result lets parsing continue with the next
				  // production.
				  try {
					cc.createClass(cop,cimClass);
					status.setMessage("Created class: " + cop);
					break;
				  } 
				  catch( CIMException ce) {
				  	if("CIM_ERR_ALREADY_EXISTS".equals(ce.getID()) && forceUpdate) {
				  		try {
				  			cc.setClass(cop,cimClass);
							status.setMessage("Updated class: " + cop);
				  		} 
						catch(CIMException ce2) {
				  			if(status.errorHandler("CIMOM Error:\n" + ce2) == -1) {
								throw ce2;
							}
							break;
				  		}
				  	}
				  	else {
				  		if(status.errorHandler("CIMOM Error:\n" + ce) == -1) {
							throw ce;
						}
				  	}
				  }
                  break;
                }
                lex.setLookAhead(tk);
                icfn.addElement(classFeature(false,className));
			} while(1==1);
        }
      } catch (MOFParseException mpe) {
        // Any recoverable error inside the class, such as a reference rejected by strict parsing,
        // becomes a hard failure here.
        throw new MOFParseFailException("Failed to parse class declaration\n" + mpe);
      }

    }

    /**
     * Follows the same flow as classDeclaration for a class whose qualifiers include ASSOCIATION.
     * It marks the class as an association and lets classFeature accept references whatever the
     * strict setting. No status message is sent on success.
     */
    void assocDeclaration(CIMClient cc, Vector iqn) throws CIMException,MOFParseFailException {
      try {
        MOFToken tk;
        MOFToken tkid;
        String className;
        String aliasName = null;
        Vector iafn = new Vector(); // Association feature - (Properties, Methods and 
									// Inherited References) 
        CIMClass cimClass = new CIMClass();
		cimClass.setIsAssociation(true);
		if(iqn != null) {
        	cimClass.setQualifiers(iqn); 
		}
        tkid = lex.className();
        if(tkid.id != MOFToken.IDENTIFIER) {
            throw new MOFParseFailException(tkid,"Missing classname in pragma declaration");
        }
		else {
			className = tkid.tokenString();
            CIMObjectPath cop = makeCIMObjectPath(className);
			cimClass.setName(className);
            try {
                aliasName = alias();
            } catch(MOFParseException pe) {}
            
            try {
                cimClass.setSuperClass(superClass());
            } catch (MOFParseException pe) {}

            checkToken("association declaration",MOFToken.OPEN_CUR_BRA);
            do {
                tk = lex.token(); // Assume an association feature
                if(tk.id == MOFToken.CLOSE_CUR_BRA) {
					// Add each element (property/method/reference) to the class
					int fSize = iafn.size();
					for(int i=0; i<fSize;i++) {
					   CIMElement ce = (CIMElement)iafn.elementAt(i);
					   if( ce instanceof CIMMethod) {
					   	cimClass.addMethod((CIMMethod)ce);
					   }
					   else {
					  	 cimClass.addProperty((CIMProperty)ce);
					   }
					}
                    checkToken("association declaration",MOFToken.SEMICOLON);

				  	try {
						cc.createClass(cop,cimClass);
						break;
				  	} catch( CIMException ce) {
						if("CIM_ERR_ALREADY_EXISTS".equals(ce.getID()) && forceUpdate) {
							try {
								cc.setClass(cop,cimClass);
								break;
							} catch(CIMException ce2) {
								if(status.errorHandler("CIMOM Error:\n" + ce2) == -1) {
									throw ce2;
								}
							}
						}
						else {
							if(status.errorHandler("CIMOM Error:\n" + ce) == -1) {
								throw ce;
							}
						}
					}
					break;
                }
                lex.setLookAhead(tk);
				iafn.addElement(classFeature(true, className));
            } while(1==1);
        }
       } catch (MOFParseException mpe) {
        throw new MOFParseFailException("Could not parse assocation declaration\n" + mpe);
      }

    }

    /* This is the Field initializer production */
    void valueInitializer(CIMInstance ci,CIMNameSpace cn) throws CIMException,MOFParseFailException
    {
        CIMProperty cp;
		CIMValue cv;
        Vector qualifiers = null;
        MOFToken tk;
        MOFToken tkid;
		int i;
		CIMObjectPath path;
		// Reads the property name. If tokenIdentifier fails, the next token must open a qualifier
		// list followed by the name; otherwise it is pushed back and MOFParseException is thrown,
		// which is how instanceDeclaration finds the end of the assignments.
		try {
            tkid = lex.tokenIdentifier();
        } catch(MOFLexerException mle) {
            tk = lex.token();
            if(tk.id == MOFToken.OPEN_SQU_BRA) {
                qualifiers = qualifierList();
                tkid = lex.tokenIdentifier();
            } else {
                lex.setLookAhead(tk);
                throw new MOFParseException("Failed to obtain qualifiers for instance property");
            }
        }
        try {
            // The property must already exist on the instance that cimClass.newInstance produced;
            // an unknown name fails the declaration.
            if((cp = ci.getProperty(tkid.tokenString())) == null) {
                throw new MOFParseException(tkid,"property not defined in class");
            }

            // Qualifiers given in the instance are added to the property's existing ones.
            if(qualifiers != null) {
                int len = qualifiers.size();
                for(i=0;i<len; i++) {
                    cp.addQualifier((CIMQualifier)qualifiers.elementAt(i));
                }
            }

            try {
                // For a reference property, the value after '=' is either an alias, which stays
                // the placeholder path, or a literal. The literal's text is parsed into an object
                // path placed in this instance's namespace cn.
                if(cp.getType().isReferenceType()) {
                  if((tk = lex.token()).id != MOFToken.EQUAL) {
                    lex.setLookAhead(tk);
                    throw new MOFParseException("no default value");
                  }
                  try {
                      cv = initializer((tk = lex.token()));
                  } catch (MOFParseException pe) {
                    throw new MOFParseFailException("Failed to parse reference value\n" + pe);
                  }
                  // tk still holds the token that initializer received, so it shows whether an
                  // alias was used.
                  if(tk.id != MOFToken.ALIAS_IDENTIFIER) {
                    try {
                        path = new CIMObjectPath(); 
                        path.parse(cv.toString());
                        path.setNameSpace(cn.getNameSpace());
						cv = new CIMValue(path, CIMDataType.getPredefinedType(41));
                    } catch (CIMException ce) {
                      throw new MOFParseFailException("Failed to parse value initializer\n" + ce);
                    }
                  }
				  cp.setValue(cv);
                }
				else {
                	cp.setValue(defaultValue(lex.token()));
				}
            } catch (MOFParseException pe) {}
    
            // A missing '=' leaves the property's value as newInstance gave it, but the semicolon
            // is still required.
            checkToken("property declaration",MOFToken.SEMICOLON);

        } catch(MOFParseException pe) {
            throw new MOFParseFailException("Failed to parse value initializer\n" + pe);
        }
    }

    /**
     * Parses instance of Class [AS alias] { assignments } ; after INSTANCE and queues the result
     * instead of creating it. The class is fetched from the server in the current namespace, so it
     * must already exist there, for example from an earlier declaration in this run.
     */
    private void instanceDeclaration(CIMClient cc, Vector iqn) 
        throws CIMException,MOFParseFailException
    {
      checkToken("instance declaration",MOFToken.OF);
      try {
        MOFToken tkid;
        CIMClass cimClass;

		tkid = lex.className();
		if(tkid.id != MOFToken.IDENTIFIER) {
            throw new MOFParseException(tkid,"Missing identifier");
        }
		else {
            CIMObjectPath path = new CIMObjectPath(tkid.tokenString());
			path.setNameSpace(currentNameSpace.getNameSpace());
            if((cimClass = cc.getClass(path,false)) == null) { /* Class should have been added as part of previous MOF */
                throw new MOFParseException(tkid,"Class not defined:" + path);
            }
            
			// The alias set here is what mofParse later matches against alias references.
			CIMInstance ci = cimClass.newInstance();
            try {
                ci.setAlias(alias());
            } catch(MOFParseException pe) {}

            checkToken("instance declaration",MOFToken.OPEN_CUR_BRA);
            boolean done = false;
            // At least one assignment is required. A MOFParseException before any success means an
            // empty body, and a later one marks the end of the list.
            do {
                try {
                    valueInitializer(ci,currentNameSpace);
                    done = true;
                } 
				catch (MOFParseException pe) { 
						/* If this is the first time around then there was no initializer */
                    if(done == false) {
                        throw new MOFParseException(tkid,"Missing property assignment");
                    }
                    break;
                }
            } while(1==1);
            checkToken("class declaration",MOFToken.CLOSE_CUR_BRA);
            checkToken("class declaration",MOFToken.SEMICOLON);

            // Defer creating it till full MOF is parsed
            CIMObjectPath instancePath = new CIMObjectPath(cimClass.getName(),ci.getKeyValuePairs());
            instancePath.setNameSpace(currentNameSpace.getNameSpace());
			// Path and instance are appended together so the two vectors stay index-aligned.
			instancesPaths.addElement(instancePath);
            instancesToCreate.addElement(ci);
			status.setMessage("Parsed instance: " + instancePath);
        }
      } catch (MOFParseException mpe) {
        throw new MOFParseFailException("Failed to parse instance declaration\n" + mpe);
      }
    }

    private void mofProduction(CIMClient cc) throws CIMException,MOFParseFailException
    {
        MOFToken tk = lex.token(); // Assume a pragma 
        Vector iqn = null;
        if(tk.id == MOFToken.PRAGMA) {
            mofPragma(cc);
            return;
        } 
        else if(tk.id == MOFToken.QUALIFIER) {
            qualifierDeclaration(cc);
            return;
        }
        if(tk.id == MOFToken.OPEN_SQU_BRA) {
            iqn = qualifierList();
            tk = lex.token();
        }
        if(tk.id == MOFToken.CLASS) {
            if(iqn != null) {
                int fSize = iqn.size();
                for(int i=0; i<fSize; i++) {
                    CIMQualifier cq = (CIMQualifier)iqn.elementAt(i);
                    // A class with an ASSOCIATION qualifier, matched ignoring case, is parsed as
                    // an association; without one it falls through to classDeclaration.
                    if(cq.getName().equalsIgnoreCase("ASSOCIATION")) {
                        try {
                            assocDeclaration(cc,iqn);
                            return;
                        } catch (MOFParseException pe) {
                            throw new MOFParseFailException("Failed to parse association\n" +
                                pe);
                        }
                    }
                }
            }
            classDeclaration(cc,iqn);
        } 
        else if(tk.id == MOFToken.INSTANCE) { 
            instanceDeclaration( cc, iqn);
        } 
        else {
          throw new MOFParseFailException("Failed to locate pragma, qualifier, association, " +
                    "class or instance declaration\nFound token =" + tk.tokenName());
        }
    }


    /**
     * Repeats mofProduction until the lexer signals end of input as a MOFLexerException whose
     * value is EOF, which is the only normal exit. Any other lexer exception or parse failure
     * propagates and stops the rest of the file.
     */
    void mofSpecification(CIMClient cc) throws CIMException,MOFParseFailException
    {
        try {
            do {
                mofProduction(cc);
            } while(1==1);
        } catch(MOFLexerException mle) {
            if(mle.getValue().equals("EOF")) {
                return;
            }
            throw mle;
        }
    }

    
    /**
     * Parses idir+filename against server cc, starting in namespace cn, and reports progress and
     * errors through istatus. Checked errors go to istatus.errorHandler instead of being thrown.
     * The path is joined by plain concatenation, so idir "mof/" and file "a.mof" give mof/a.mof.
     */
    public void mofParse(CIMClient cc, CIMNameSpace cn, String idir, String filename, MOFStatus istatus) {
		String pathname = new String(idir+filename);
		int i, j;

        directory = idir;
		status = istatus;
		lex = new MOFLexer(status);
		// Aliases and instances of an earlier file on this parser are not created again.
		aliasIdentifiers.removeAllElements();
		aliasValues.removeAllElements();
		instancesPaths.removeAllElements();
		instancesToCreate.removeAllElements();

        callerNameSpace = cn;
		currentNameSpace = new CIMNameSpace(cn.getHost(), cn.getNameSpace());


        try
        {
			lex.load(pathname);
			try {
				mofSpecification(cc);
				status.setMessage("Parse complete");
			} catch(MOFParseFailException pe) {
				// On a parse or server failure, errorHandler decides. -1 ends the run with no
				// queued instance created; any other answer goes on to alias resolution and
				// creation for the instances parsed before the failure.
				if(istatus.errorHandler("Parse Failed at line " + lex.getLineno() + ":\n" + pe) == -1) {
					return;
				}
			} catch(CIMException ce) {
				if(istatus.errorHandler("CIMOM Error at line " + lex.getLineno() + ":\n" + ce) == -1) {
					return;
				}
			}

			// The following code replaces all the alias values with the 
			// equivalent cop values
			for(i=0; i<aliasIdentifiers.size(); i++) {
				// Each alias reference is matched to the first queued instance whose alias equals
				// it, ignoring case. That instance's namespace, class name and keys are copied
				// into the placeholder, so every value holding that placeholder now points at the
				// instance.
				String aliasName = (String)aliasIdentifiers.elementAt(i);
				CIMObjectPath aliasCOP = (CIMObjectPath)aliasValues.elementAt(i);

				status.setMessage("Used alias :" + aliasName);

				// Find the instance with the same alias name
				for(j=0; j<instancesPaths.size(); j++) 
				{
					CIMInstance ci = (CIMInstance)instancesToCreate.elementAt(j);
					String alias = ci.getAlias();
					if(  alias != null && alias.equalsIgnoreCase(aliasName) ) {
						break;
					}
				}
				// j reaching the end means no instance declared that alias. errorHandler can then
				// stop the run, or let it continue with the placeholder left empty.
				if(j < instancesPaths.size()) 
				{
					CIMObjectPath realCOP = (CIMObjectPath)instancesPaths.elementAt(j);
					aliasCOP.setNameSpace(new String(realCOP.getNameSpace()));
					aliasCOP.setObjectName(new String(realCOP.getObjectName()));
					aliasCOP.setKeys(realCOP.getKeys());
				}
				else {
					if(status.errorHandler("Could not find alias " + aliasName) == -1) return;
				}
			}
            // All instances in the file have been parsed just create the instances
			if( instancesPaths.size() > 0 ) {
				status.setMessage("Creating instances");
			}
         	// Instances are created in declaration order; with forceUpdate an existing one is
         	// replaced. A CIMException from the server stops the loop, leaves the rest uncreated,
         	// and is reported by the catch below.
         	for( i=0; i< instancesPaths.size(); i++) {
           		CIMObjectPath cop = (CIMObjectPath)instancesPaths.elementAt(i);
                CIMInstance ci = (CIMInstance)instancesToCreate.elementAt(i);
		    	try { cc.createInstance(cop, ci); } catch(CIMException ce) {
		    		if(!forceUpdate || !"CIM_ERR_ALREADY_EXISTS".equals(ce.getID())) throw ce;
		    		cc.setInstance(cop, ci);
		    	}
				status.setMessage("Created instance: " + cop);
			}
        }
		catch(MOFParseException pe) {
			// Reports any MOFParseException or CIMException that escapes the steps above,
			// including a server failure during instance creation, and ends the run.
			istatus.errorHandler("Parse Failed:\n" + pe);
		}
        catch(CIMException ce) {
			istatus.errorHandler("CIMOM Error:\n" + ce);
		}
	}

    /**
     * Sets forceUpdate before parsing. The flag stays on this object for later calls made with the
     * five-argument form.
     */
    public void mofParse(CIMClient cc, CIMNameSpace cn, String idir, String filename, MOFStatus istatus, boolean update) {
		forceUpdate = update;
	    mofParse(cc,cn,idir,filename,istatus);
	}

    /**
     * Sets both flags, which persist on this object, then parses as the five-argument form does.
     */
    public void mofParse(CIMClient cc, CIMNameSpace cn, String idir, String filename, MOFStatus istatus, boolean update, boolean extended) {
		forceUpdate = update;
		extendedMode = extended;
	    mofParse(cc,cn,idir,filename,istatus);
	}
}

/*
 * Note:
 * This parser only checks for syntax errors that directly affect parsing.
 * It does not check the semantic correctness of the parsed CIM objects;
 * such errors are only detected if the CIM server rejects the definitions.
 */
