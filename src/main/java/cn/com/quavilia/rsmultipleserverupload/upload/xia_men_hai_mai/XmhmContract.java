/*
 * Plain holder for one contract row returned by XmhmContractPost's page query.
 */
package cn.com.quavilia.rsmultipleserverupload.upload.xia_men_hai_mai;

public class XmhmContract {
    public String contractId;//合同id
    public String contractName;//合同名
    public String contractCode;//合同编号
    public String projectId;//合同所属项目Id
}
