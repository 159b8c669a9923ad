/*
 * Runs QUEST quantitation from the command line on one or more .mrui files. main reads the -f and
 * -m options and calls launch for each remaining argument. launch loads the signals, renames each
 * one and sets the voxel grid, either from an MRSI mask or as a single column. initQuest then sets
 * defaults on the Quest object, registers one callback per parameter key on an InputReader and
 * reads keys from a file or the console. Only when reading succeeds does launch run estimateParam
 * and pass the shared saveWhich flags to saveResults, which writes the chosen output files.
 */
package mrui.quantitation.quest.view;

import mrui.Data;
import mrui.DataResult;
import mrui.conversion.FileManagementWrite;
import mrui.conversion.fileMru;
import mrui.quantitation.quest.model.Metabolite;
import mrui.utils.InputReader;
import mrui.utils.MrsiTxtReader;
import mrui.utils.ResultsNew3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.DecimalFormat;

public class QuestCmdLine {

  /**
   * Each default is set on quest just before its key is registered, so a key absent from the input
   * keeps that default. Returns false if the config file is missing or registration throws,
   * otherwise whatever input.read returns. saveWhich needs at least five entries.
   */
  public boolean initQuest(final Quest quest,String configFile,final boolean [] saveWhich)  {
    InputReader input=new InputReader();
    BufferedReader in;
    // A null configFile means interactive console input, where the reader is told to retry a
    // failed line; with a file it is told not to retry.
    if (configFile==null) {
     in=new BufferedReader(new InputStreamReader(System.in));
     input.setRetryIfFail(true);
    } else {
      try {
        in=new BufferedReader(new FileReader(configFile));
      } catch (FileNotFoundException e) {
        System.out.println("file "+configFile+" not found");
        return false;
      }
      input.setRetryIfFail(false);
    }

    try {
      // Type starts at enum index 0, FID; the type key replaces it with the index the enum
      // callback reports for the chosen word, 0 for FID and 1 for Echo.
      quest.setType(0);
      final String [] enumT={"FID","Echo"};
      input.addKey("type",new InputReader.CallbackEnum(1,enumT) {
        public boolean callback(String line) {
          quest.setType(enumValues[0]);
          return true;
        }
      });

      // Same pattern as type: 0 (Lorentzian) by default, 1 for Gaussian.
      quest.setLineshape(0);
      final String [] enumT2={"Lorentzian","Gaussian"};
      input.addKey("lineshape",new InputReader.CallbackEnum(1,enumT2) {
        public boolean callback(String line) {
          quest.setLineshape(enumValues[0]);
          return true;
        }
      });

      //read Metabolite parameters
      input.addKey("met",new InputReader.Callback() {
        // ok parses the line into these fields and callback loads from them, so a later met line
        // overwrites the values of an earlier one.
        String filename;
        String name;
        double concentration=0.;
        double newDamping=0.;
        // The line is parsed from the right: the last token is damping, the one before it
        // concentration, the one before that the name, and all that is left is the filename, so a
        // path may contain spaces. Example: "/d/my met.mrui NAA 1.0 0.0" gives damping 0.0,
        // concentration 1.0, name NAA and filename "/d/my met.mrui".
        public boolean ok(String value) {
          strValues=value.trim().split("\\s+");
          int i=strValues.length-1;
          try {
            newDamping=Double.valueOf(strValues[i]).doubleValue();
            concentration=Double.valueOf(strValues[i-1]).doubleValue();
            name=strValues[i-2] ;

            int n1;int n2;int n3;
            // Token lengths are used to cut each token off the end of the original trimmed text
            // rather than joining the remaining tokens, which keeps the filename's inner spacing.
            // Tracing the example: cutting 3 characters and trimming leaves "... NAA 1.0", then
            // "... NAA", then "/d/my met.mrui".
            n1=strValues[i].trim().length();
            n2=strValues[i-1].trim().length();
            n3=strValues[i-2].trim().length();

            filename=value.trim();
            filename=filename.substring(0,filename.length()-n1).trim();
            filename=filename.substring(0,filename.length()-n2).trim();
            filename=filename.substring(0,filename.length()-n3).trim();

          } catch (NumberFormatException e) {
            message="the 3rd and 4th field must be double values (concentration and damping)";
            return false;
          }
          return true;
        }
        public boolean callback(String line) {
          try {
            // loadMet returns null when the name is already loaded. A damping of exactly 0 keeps
            // the loaded damping; any other value is applied through setDamping. Any exception
            // during loading is printed and rejects the line.
            Metabolite met=quest.loadMet(new File(filename),name,concentration);
            if (met==null) {
              System.out.println("Error: try to load the same metabolite name twice");
              return false;
            } else {
              if (newDamping!=0.) {
                quest.setDamping(newDamping,met);
              }
            }
            return true;
          } catch (Exception ex) {
            System.out.println("Error when reading "+line);
            System.out.println(ex.getMessage());
            return false;
          }
        }

      });




      //read macromolecule parameters
      input.addKey("macro",new InputReader.Callback() {
        String filename;
        String name;
        double concentration=0.;
        double newDamping=0.;
        // Uses the same right-to-left layout as met: filename, name, concentration, damping.
        public boolean ok(String value) {
          strValues=value.trim().split("\\s+");
          int i=strValues.length-1;
          try {
            newDamping=Double.valueOf(strValues[i]).doubleValue();
            concentration=Double.valueOf(strValues[i-1]).doubleValue();
            name=strValues[i-2] ;

            int n1;int n2;int n3;
            n1=strValues[i].trim().length();
            n2=strValues[i-1].trim().length();
            n3=strValues[i-2].trim().length();

            filename= value.trim();
            filename=filename.substring(0,filename.length()-n1).trim();
            filename=filename.substring(0,filename.length()-n2).trim();
            filename=filename.substring(0,filename.length()-n3).trim();

          } catch (NumberFormatException e) {
            message="the 3rd and 4th field must be double values (concentration and damping)";
            return false;
          }
          return true;
        }
        public boolean callback(String line) {
          try {
            // This load passes 2 to loadMet, where met passes no extra argument and extra passes
            // 1; the rest of the handling matches met.
            Metabolite met=quest.loadMet(new File(filename),name,concentration,2);
            if (met==null) {
              System.out.println("Error: try to load the same metabolite name twice");
              return false;
            } else {
              if (newDamping!=0.) {
                quest.setDamping(newDamping,met);
              }
            }
            return true;
          } catch (Exception ex) {
            System.out.println("Error when reading "+line);
            System.out.println(ex.getMessage());
            return false;
          }

        }

      });

      //read extra metabolite parameters
      input.addKey("extra",new InputReader.Callback() {
        String filename;
        String name;
        double concentration=0.;
        double newDamping=0.;

        // Uses the same right-to-left layout as met and macro.
        public boolean ok(String value) {
          strValues=value.trim().split("\\s+");
          int i=strValues.length-1;
          try {
            newDamping=Double.valueOf(strValues[i]).doubleValue();
            concentration=Double.valueOf(strValues[i-1]).doubleValue();
            name=strValues[i-2] ;

            int n1;int n2;int n3;
            n1=strValues[i].trim().length();
            n2=strValues[i-1].trim().length();
            n3=strValues[i-2].trim().length();

            filename=value.trim();
            filename=filename.substring(0,filename.length()-n1).trim();
            filename=filename.substring(0,filename.length()-n2).trim();
            filename=filename.substring(0,filename.length()-n3).trim();

          } catch (NumberFormatException e) {
            message="the 3rd and 4th field must be double values (concentration and damping)";
            return false;
          }
          return true;
        }
        public boolean callback(String line) {
          try {
            // This load passes 1 to loadMet; damping and duplicate-name handling are the same as
            // for met.
            Metabolite met=quest.loadMet(new File(filename),name,concentration,1);
            if (met==null) {
              System.out.println("Error: try to load the same metabolite name twice");
              return false;
            } else {
              if (newDamping!=0.) {
                quest.setDamping(newDamping,met);
              }
            }
            return true;
          } catch (Exception ex) {
            System.out.println("Error when reading "+line);
            System.out.println(ex.getMessage());
            return false;
          }
        }

      });

      input.addKey("rel",new InputReader.Callback() {
        String metname1;
        String metref2;
        String parameter;
        // Only the last three tokens are used: the linked metabolite, the reference metabolite and
        // the parameter name. Any tokens in front of them are ignored.
        public boolean ok(String value) {
          strValues=value.trim().split("\\s+");
          int i=strValues.length-1;
          try {
            parameter=strValues[i];
            metref2=strValues[i-1] ;
            metname1=strValues[i-2];
          } catch (NumberFormatException e) {
            message="the first field should be the metabolite to link, the second the reference metabolite, the third the parameter )" ;
            message=  "parameter is a string containing either amplitude or extra_damping or frequency_shoft  )" ;
            message=  "the reference metabolite can not be linked to another reference   )" ;

            return false;
          }
          return true;
        }
        public boolean callback(String line) {
          boolean val;
          try {
            // setRel reports with false that it could not apply the relation; that rejects the
            // line after the linked name is printed.
            val=quest.setRel(metname1,metref2, parameter);
            if (val) {
              return true;

            } else {
              System.out.println("Error: "+metname1+" ");
              System.out.println("Error: this relation can not be handled");
              return false;
            }
          } catch (Exception ex) {
            System.out.println("Error when reading "+line);
            System.out.println(ex.getMessage());
            return false;
          }
        }

      });

      input.addKey("estimate_phase",new InputReader.Callback() {
        String metname1;
        String parameter;
        // The whole trimmed value is taken as one metabolite name, and the parameter is always
        // "phase".
        public boolean ok(String value) {
          try {
            parameter="phase";
            metname1=value.trim();
          } catch (NumberFormatException e) {
            message="the argument should be a metabolite name" ;
            return false;
          }
          return true;
        }
        public boolean callback(String line) {
          boolean val;
          try {
            // A false result from setEstimateList rejects the line, just as with rel.
            val=quest.setEstimateList(metname1,parameter);
            if (val) {
              return true;

            } else {
              System.out.println("Error: "+metname1+" ");
              System.out.println("Error: this relation can not be handled");
              return false;
            }
          } catch (Exception ex) {
            System.out.println("Error when reading "+line);
            System.out.println(ex.getMessage());
            return false;
          }
        }

      });



      //what to save
      for(int i=0;i<4;i++) saveWhich[i]=true;
      // The loop above turns on indices 0 to 3, and these two lines turn 2 and 3 back off. By
      // default only the estimate (0) and background (1) files are written. Index 4 is left as the
      // caller passed it, which is false for the new array that launch creates.
      saveWhich[2]=false;
      saveWhich[3]=false;
      // "y" is index 0, so each Save key below stores true only when the answer is y.
      String[] enumT3={"y","n"};
      input.addKey("SaveEstimate",new InputReader.CallbackEnum(1,enumT3) {
        public boolean callback(String line) {
          // Only SaveEstimate prints the chosen index.
          System.out.println("enumval"+enumValues[0]);
          saveWhich[0]=enumValues[0]==0;
          return true;
        }
      });
      input.addKey("SaveBackground",new InputReader.CallbackEnum(1,enumT3) {
        public boolean callback(String line) {
          saveWhich[1]=enumValues[0]==0;
          return true;
        }
      });
      input.addKey("SaveResults",new InputReader.CallbackEnum(1,enumT3) {
        public boolean callback(String line) {
          saveWhich[2]=enumValues[0]==0;

          return true;
        }
      });

      input.addKey("SaveTXT",new InputReader.CallbackEnum(1,enumT3) {
        public boolean callback(String line) {
          saveWhich[3]=enumValues[0]==0;

          return true;
        }
      });

      // SaveTXT2 writes index 4, which saveResults uses for the second text file.
      input.addKey("SaveTXT2",new InputReader.CallbackEnum(1,enumT3) {
        public boolean callback(String line) {
          saveWhich[4]=enumValues[0]==0;

          return true;
        }
      });

      //options on initial parameters
      quest.setT0(0.);
      input.addKey("init_t0",new InputReader.CallbackDouble(1) {
        public boolean callback(String line) {
          quest.setT0(doubleValues[0]);
          return true;
        }
      });
      quest.setT0Bounds(-10,10);
      // An ascending pair is stored as given and any other pair is stored swapped, so "10 -10"
      // becomes bounds -10 to 10. Equal values give equal bounds either way.
      input.addKey("t0low/upp",new InputReader.CallbackDouble(2) {
        public boolean callback(String line) {
          if (doubleValues[0]<doubleValues[1]) quest.setT0Bounds(doubleValues[0],doubleValues[1] );
          else quest.setT0Bounds(doubleValues[1],doubleValues[0] );
          return true;
        }
      });

      // t0 is fixed by default (index 0 of Fixed/Estimated), while phi0 below is estimated by
      // default (index 1).
      quest.setOpt0_i(0);
      final String [] enumT5={"Fixed","Estimated"};
      input.addKey("estim_t0",new InputReader.CallbackEnum(1,enumT5) {
        public boolean callback(String line) {
          quest.setOpt0_i(enumValues[0]);
          return true;
        }
      });

      quest.setPhi0(0.);
      input.addKey("init_phi0",new InputReader.CallbackDouble(1) {
        public boolean callback(String line) {
          quest.setPhi0(doubleValues[0]);
          return true;
        }
      });


      // The default phase range is -180 to 180; a pair given in either order is normalised as for
      // t0.
      quest.setPhi0Bounds(-180,180);
      input.addKey("phi0low/upp",new InputReader.CallbackDouble(2) {
        public boolean callback(String line) {
          if (doubleValues[0]<doubleValues[1]) quest.setPhi0Bounds(doubleValues[0],doubleValues[1] );
          else quest.setPhi0Bounds(doubleValues[1],doubleValues[0] );
          return true;
        }
      });
      quest.setPhi0_i(1);
      input.addKey("estim_phi0",new InputReader.CallbackEnum(1,enumT5) {
        public boolean callback(String line) {
          quest.setPhi0_i(enumValues[0]);
          return true;
        }
      });

      

      // The default damping range is 0 to 0.012 with option 0. Only a strictly ascending pair sets
      // the option to 1. A descending or equal pair stores the swapped bounds but leaves the
      // option at its current value.
      quest.setMinMaxDamping(0,0.012);
      quest.setOpMinMaxDamping(0);
      input.addKey("ExtraDampinglow/upp",new InputReader.CallbackDouble(2) {
        public boolean callback(String line) {
          if (doubleValues[0]<doubleValues[1]){
          quest.setOpMinMaxDamping(1);
          quest.setMinMaxDamping(doubleValues[0],doubleValues[1] );
          }
          else quest.setMinMaxDamping(doubleValues[1],doubleValues[0] );
          return true;
        }
      });

      // The frequency shift range follows the same scheme as damping: default -0.005 to 0.005, and
      // the option becomes 1 only for a strictly ascending pair.
      quest.setMinMaxFreq(-0.005,0.005);
      quest.setOpMinMaxFreq(0);
      input.addKey("FrequencyShiftlow/upp",new InputReader.CallbackDouble(2) {
        public boolean callback(String line) {
          if (doubleValues[0]<doubleValues[1]){
          quest.setOpMinMaxFreq(1);
          quest.setMinMaxFreq(doubleValues[0],doubleValues[1] );
          }
          else quest.setMinMaxFreq(doubleValues[1],doubleValues[0] );
          return true;
        }
      });

      //some additional parameters
      quest.setFirstPoint(26);
      // The first point is stored as the count plus one, so nbTrunc 25 gives first point 26, the
      // same as the default set just above.
      input.addKey("nbTrunc",new InputReader.CallbackInteger(1) {
        public boolean callback(String line) {
          quest.setFirstPoint(1+intValues[0]);
          System.out.println("NbTRunc ="+(1+intValues[0] ));
          return true;
        }
      });

      // -1 is the default for both the noise point count and the last point; any integer the key
      // supplies replaces it unchecked.
      quest.setNPNoiseRes(-1);
      input.addKey("N_NoiseCalc",new InputReader.CallbackInteger(1) {
        public boolean callback(String line) {
          quest.setNPNoiseRes(intValues[0]);
          return true;
        }
      });

      quest.setLastPoint(-1);
      input.addKey("lastPoint",new InputReader.CallbackInteger(1) {
        public boolean callback(String line) {
          quest.setLastPoint(intValues[0]);
          return true;
        }
      });

      //Weighted mean parameter if wanted
      quest.setIWBounds(1,20);
      // Weight bounds default to 1 to 20 and are ordered the same way as the double bounds above.
      input.addKey("weightbeg/end",new InputReader.CallbackInteger(2) {
        public boolean callback(String line) {
          if (intValues[0]<intValues[1]) quest.setIWBounds(intValues[0],intValues[1] );
          else quest.setIWBounds(intValues[1],intValues[0] );
          return true;
        }
      });

      // The false/true enum maps to 0/1, so weighting is off by default. useHLSVD reuses the same
      // enum for the background method.
      quest.setSel(0);
      final String [] enumT6={"false","true"};
      input.addKey("weight",new InputReader.CallbackEnum(1,enumT6) {
        public boolean callback(String line) {
          quest.setSel(enumValues[0]);
          return true;
        }
      });

      //Parameter used when SVD used to identify background
      quest.setBacksel(2);
      // SVD background mode starts at 0; only the backgroundSVD key below switches it to 1.
      quest.setBackgroundSVD_Mode(0);
      input.addKey("backsel",new InputReader.CallbackInteger(1) {
        public boolean callback(String line) {
          quest.setBacksel(intValues[0]);
          return true;
        }
      });

      input.addKey("useHLSVD",new InputReader.CallbackEnum(1,enumT6) {
        public boolean callback(String line) {
          quest.setBackMeth(enumValues[0]);
          return true;
        }
      });

      //Use of SavitkySGolay filter the 2 parameter are the first point included
      // and the last point included into the window
      quest.setStartEndSav(1,1);
      // A window is accepted only when first < last and first >= 30. For example, "30 100" is
      // stored, while "20 100" and "100 50" print the error and reject the line.
      input.addKey("SG_Window",new InputReader.CallbackInteger(2){
        public boolean callback(String line){
          if ((intValues[0]<intValues[1])&(intValues[0]>=30)){
           quest.setStartEndSav(intValues[0],intValues[1]);
          return true;}
          else{
            System.out.println("ERROR: The second number indicating the last point should be higher than the first "+
                               "indicating the first point of the SavitSky-Golay Window . Also the first point of the widow should be "+
                               "above or equal to 30 ");
            return false;
            }
          }
        });

      // The default model is 1024 points, 512 rows and 25 components.
      quest.setBackgroundModel(1024,512,25);
      input.addKey("backgroundSVD",new InputReader.CallbackInteger(3) {
        public boolean callback(String line) {
          // The mode is set to 1 before the checks, so it becomes 1 even when the values are
          // rejected. Accepted values need 1 to 50 components, rows strictly below points, and at
          // most 2048 points; "1024 512 25" passes all three checks.
          quest.setBackgroundSVD_Mode(1);
          if ((intValues[2]>50)|(intValues[2]<=0)){
            System.out.println("ERROR: The number of component in the SVD should be positive (<=50)  ");
            return false;

           }else if (intValues[1]>=intValues[0]){
            System.out.println("ERROR: The number of rows should be strictly inferior to the number of points  ");
            return false;
           }else if (intValues[0]>2048){
            System.out.println("ERROR: Cannot handle SVD with more than 2048 points in QUEST   ");
            return false;
            }else{
          quest.setBackgroundModel(intValues[0],intValues[1],intValues[2]);
          return true;
          }
        }
      });
      // The threshold defaults to 30 with mode 0; giving the key sets mode 1 and stores the value.
      quest.setBackgroundThres(30);
      quest.setBackgroundThres_Mode(0);
      input.addKey("backgroundThres",new InputReader.CallbackDouble(1) {
        public boolean callback(String line) {
          quest.setBackgroundThres_Mode(1);
          quest.setBackgroundThres(doubleValues[0]);
          return true;
        }
      });
      //Damping choice
      quest.setChoiceDamping(false);
      input.addKey("choiceDamping",new InputReader.CallbackBool(1){
          public boolean callback(String line){
            quest.setChoiceDamping(boolValues[0]);
            return true;
          }
      });
      // nbPointLeft defaults to 0 and takes the single integer as given.
      quest.setNbPointLeft(0);
      input.addKey("nbPointLeft",new InputReader.CallbackInteger(1) {
        public boolean callback(String line) {
          quest.setNbPointLeft(intValues[0]);
          return true;
        }
      });

      //Number of iteration
      quest.setNbIteration(2);
      // Unlike the other keys, nbIteration uses a named callback class, defined at the end of this
      // class.
      input.addKey("nbIteration",new NbIterationCallback(this,1,quest));
    } catch (Exception e) {
      System.out.println(e.getMessage());
      return false;
    }

    // read drives every registered callback over the input, and its result decides whether launch
    // goes on to estimation.
    try {
      return input.read(in);
    } catch (IOException e) {
      e.printStackTrace();
      return false;
    } finally {
      // the parameter file is closed; the console stays open
      if (configFile!=null) try { in.close(); } catch (IOException e) {}
    }
  }



  /**
   * Writes each output enabled in saveWhich: index 1 the background .mrui, 0 the estimate .mrui, 3
   * the text file, 4 the second text file and 2 the results file. Every file name is built from
   * name plus a "_quest" suffix. Each of the first four writes has its own catch, so an
   * IOException in one does not stop the others.
   */
  public void saveResults(Data data,String name,int backsel,boolean [] saveWhich,boolean[] forWarning,boolean type,Quest quest) {
    DataResult result=data.result;

    //stores the background and estimate
    double[][][] backSignal=new double[result.backSignal.getSignalsNb()][][];
    // Both arrays are sized by the background signal count, and the estimate for each index is
    // taken from quest.
    double [][][] estimate=new double[result.backSignal.getSignalsNb()][][];
    for (int i=0;i<backSignal.length;i++) {
      backSignal[i]=result.backSignal.getSignal(i);
      estimate[i]=quest.getSignalEstimate(i);
    }
    //saves the background
    try {
      if (saveWhich[1]) {
        FileManagementWrite.SaveMruFromRawSignalS(name+"_quest_back", result.data.stepTime, result.data.B0,
                                                  result.data.transmitterFreq, result.data.nucleus,
                                                  result.data.hzref, result.data.ppmref, result.data.zeroOrderPhase,
                                                  result.data.beginTime, result.data.getOriginalLength(), backSignal);
      }
    } catch (IOException e) {
      System.out.println("unable to save the background file");
    }

    //saves the others signals
      try {
        if (saveWhich[0]) {
          FileManagementWrite.SaveMruFromRawSignalS(name + "_quest_estim",
                                                    result.data.stepTime, result.data.B0, result.data.transmitterFreq,
                                                    result.data.nucleus, result.data.hzref, result.data.ppmref,
                                                    result.data.zeroOrderPhase, result.data.beginTime,
                                                    result.data.getOriginalLength(), estimate);
        }
      } catch (IOException e) {
        System.out.println("unable to save the estimate file");
      }


    try {
        if (saveWhich[3]) {
          FileManagementWrite.SaveMrsiResultsAsText(data, new File(name + "_quest.txt"));
        }
      } catch (IOException e) {
        System.out.println("unable to save the results as text file");
      }

  try {
      if (saveWhich[4]) {
        // forWarning and type come from quest after estimation and are passed on only to this
        // second text writer.
        FileManagementWrite.SaveMrsiResultsAsText2(data, new File(name + "_quest2.txt"),forWarning,type);
      }
    } catch (IOException e) {
      System.out.println("unable to save the results as text file");
    }


    // The results file is written last, with no local catch.
    if (saveWhich[2]) {
      new ResultsNew3().saveResults(data,name+"_quest"+ ".results");
    }

  }

  /**
   * Processes one data file; a failure to load it returns, and main then continues with the next
   * file.
   */
  public void launch(String mruFile,String configFile,String mrsiFile) {
		Data data = null;

    String mruName;
    try {
      // Removes the last five characters, the length of ".mrui", without checking what they are:
      // "scan.mrui" becomes "scan". A name shorter than five characters throws, and the program
      // exits.
      mruName = mruFile.substring(0, mruFile.length() - 5);
    } catch (IndexOutOfBoundsException e) {
        System.out.println(e.getMessage());
        System.out.println(mruFile + " is not an .mrui file!");
        e.printStackTrace();
        System.exit(1);
        return;
    }

    //loads the mrui file
    try {
      fileMru mru=new fileMru(mruFile);
      data = mru.loadMru();
      data.setNameOfFile(mruFile);

      //changes the file name
      DecimalFormat format = new DecimalFormat("0000");
      // Each signal is renamed from the file part of the base name plus a four-digit index. For
      // example, signal 3 of "/d/scan.mrui" becomes "scan_0003.mrui".
      for (int i = 0; i < data.getSignalsNb(); i++) {
        File baseMruName = new File(mruName);
        data.getFIDAt(i).SetName(baseMruName.getName() +"_"+format.format(i)+".mrui");
      }
    } catch (java.io.FileNotFoundException e) {
      System.out.println("File " + mruFile+ " not found");
      return;
    } catch (Exception e) {
      System.out.println("Error when loading file " + mruFile);
      System.out.println(e.getMessage());
      return;
    }

    //local Initialization
    Quest quest = new Quest(data);
    // The mask stays null when no MRSI file is given, and estimateParam receives it as it is.
    boolean[][] mask=null;

    if (mrsiFile!=null) {
      try {
        // The mask's first dimension sets the grid width and the length of its first row sets the
        // height, so the mask needs at least one row.
        mask = MrsiTxtReader.read(new File(mrsiFile));
        data.dataWidthForMrsi = mask.length;
        data.dataHeightForMrsi = mask[0].length;
      } catch (Exception e) {
        System.out.println("Error while reading mrsi file");
        System.out.println(e.getMessage());
        System.exit(1);
      }
    } else { //just fills all voxels
      try {
        // Without a mask, the grid is one voxel wide and has as many rows as there are signals.
        data.dataWidthForMrsi = 1;
        data.dataHeightForMrsi = data.getSignalsNb();
      } catch (Exception e) {
        System.out.println("Error");
        System.out.println(e.getMessage());
        System.exit(1);
      }
    }
    // Five flags are needed: indices 0 to 3 are set up by initQuest and index 4 only by SaveTXT2.
    boolean[] saveWhich = new boolean[5];
    if (initQuest(quest,configFile,saveWhich)) {
      try {
        quest.estimateParam(mask);
      } catch (Exception e) {
        System.out.println("Error in estimate param");
        System.out.println(e.getMessage());
        e.printStackTrace();
        return;
      }
      // The type and warning flags are read from quest after estimation and passed to saveResults
      // for the second text file.
      boolean type=quest.getType();
      saveResults(data,mruName,quest.getBacksel(),saveWhich,quest.getForWarning(),type,quest);
    }
  }

  public void printUsage() {
    String msg="usage : quest [-f param.txt] [-m mrsi.txt] data1.mrui ...\n"+
               "-f param.txt : give the parameter file\n"+
               "-m mrsi.txt  : if specified, give the selection of voxels to quantitate\n"+
               "the data is a .mrui file\n"+
               "if -f is not given : interactive mode, only the first data file is processed.\n"+
               "option must be given before data files."
               ;
    System.out.println(msg);
  }

	/**
	 * Options are consumed in pairs until the first argument that is not -f or -m. Every remaining
	 * argument is then launched as a data file with the same config and mask. For example, "-f
	 * p.txt a.mrui b.mrui" stops at index 2 and launches a.mrui and then b.mrui.
	 */
	public static void main(String[] args) {
    QuestCmdLine quest=new QuestCmdLine();
    if (args.length==0) {
      quest.printUsage();
      System.exit(1);
    }
    String configFile=null;
    String mrsiFile=null;
    int i=0;
    boolean go=true;
    while (i<args.length && go) {
      if (args[i].equals("-f")) {
        // A flag given as the last argument has no value, so usage is printed and the program
        // exits.
        if ((i+1)==args.length) {
          System.out.println("parameter file not given");
          quest.printUsage() ;
          System.exit(1);
        }

        configFile=args[i+1];
        i+=2;
      } else if (args[i].equals("-m")) {
        if ((i+1)==args.length) {
          System.out.println("mrsi file not given");
          quest.printUsage() ;
          System.exit(1);
        }

        mrsiFile=args[i+1];
        i+=2;
      } else
        go=false;
    }
    for(int j=i; j<args.length;j++) {
      quest.launch(args[j],configFile,mrsiFile);
    }
  }

  /**
   * Callback for the nbIteration key. It keeps the Quest it configures and stores the single
   * integer as the iteration count.
   */
  static class NbIterationCallback extends InputReader.CallbackInteger {
    final QuestCmdLine owner;
    final Quest quest;
    NbIterationCallback(QuestCmdLine owner,int val,Quest quest) {
      super(val);
      this.owner=owner;
      this.quest=quest;
    }
    public boolean callback(String line) {
      quest.setNbIteration(intValues[0]);
      return true;
    }
  }
}
