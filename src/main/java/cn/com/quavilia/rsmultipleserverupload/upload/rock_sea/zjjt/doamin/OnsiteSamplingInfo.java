/*
 * Holds one sampling bill, parsed from one element of the data array that GetOnsiteSamplingBills
 * receives. The constructor copies each named key into a public field. getType maps the
 * StructureType text to one of the type codes declared in ZjjtBase, reached here through
 * VerificationTest. The cache and the type filter in GetOnsiteSamplingBills rely on the serial
 * number and on getType.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.zjjt.doamin;

import cn.com.quavilia.rsmultipleserverupload.upload.rock_sea.zjjt.api.VerificationTest;

import org.json.JSONException;
import org.json.JSONObject;

public class OnsiteSamplingInfo {
    /**
     * The key used by isExit and remove to find cached bills.
     */
    public String SamplingSerialNumber;
    public String RecordNo;
    public String ProjectName;
    public String Superunit;
    public String SuperContract;
    public String ConstrUnit;
    public String Conscontract;
    public String SampleName;
    public String SpecNo;
    public String Representative;
    public String SyQuantity;
    public String QuantitySpec;
    public String YPosition;
    public String QualityNum;
    public String SamplingLoc;
    public String OriginMaterials;
    public String EntryMaterialNum;
    public String SelfResults;
    public String InspectionResult;
    public String SampleNumber;
    public String ConstructionStaff;
    public String ConstructioNunit;
    public String SupervisoryStaff;
    public String SamplingPer;
    /**
     * The only numeric field; it is read with getLong, so a value that cannot be converted to a
     * number makes the whole entry fail to parse.
     */
    public long RecordingTime;
    /**
     * The only field getType looks at; it must match one of the exact strings there to get a known
     * type.
     */
    public String StructureType;


    /**
     * Every key is required: a missing key throws JSONException, and GetOnsiteSamplingBills then
     * skips this entry entirely.
     */
    public OnsiteSamplingInfo(JSONObject json) throws JSONException {
        this.SamplingSerialNumber = json.getString("SamplingSerialNumber");
        this.RecordNo = json.getString("RecordNo");
        this.ProjectName = json.getString("ProjectName");
        this.Superunit = json.getString("Superunit");
        this.SuperContract = json.getString("SuperContract");
        this.ConstrUnit = json.getString("ConstrUnit");
        this.Conscontract = json.getString("Conscontract");
        this.SampleName = json.getString("SampleName");
        this.SpecNo = json.getString("SpecNo");
        this.Representative = json.getString("Representative");
        this.SyQuantity = json.getString("SyQuantity");
        this.QuantitySpec = json.getString("QuantitySpec");
        this.YPosition = json.getString("YPosition");
        this.QualityNum = json.getString("QualityNum");
        this.SamplingLoc = json.getString("SamplingLoc");
        this.OriginMaterials = json.getString("OriginMaterials");
        this.EntryMaterialNum = json.getString("EntryMaterialNum");
        this.SelfResults = json.getString("SelfResults");
        this.InspectionResult = json.getString("InspectionResult");
        this.SampleNumber = json.getString("SampleNumber");
        this.ConstructionStaff = json.getString("ConstructionStaff");
        this.ConstructioNunit = json.getString("ConstructioNunit");
        this.SupervisoryStaff = json.getString("SupervisoryStaff");
        this.SamplingPer = json.getString("SamplingPer");
        this.RecordingTime = json.getLong("RecordingTime");
        this.StructureType = json.getString("StructureType");
    }

    /**
     * Matching is exact and case-sensitive. For example, "基桩低应变法测试" returns 2. Any other text, or
     * null, returns -1, which a type filter only matches when asked for -1.
     */
    public int getType(){
        if(StructureType != null && StructureType.equals("基桩静载测试")){
            return VerificationTest.JY_TYPE;
        }
        if(StructureType != null && StructureType.equals("基桩声波透射法测试")){
            return VerificationTest.SC_TYPE;
        }
        if(StructureType != null && StructureType.equals("基桩低应变法测试")){
            return VerificationTest.DY_TYPE;
        }
        return  -1;
    }
}
