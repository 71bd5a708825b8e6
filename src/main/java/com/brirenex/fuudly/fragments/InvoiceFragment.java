/*
 * Invoice-details form: it fetches the saved customer data without cache and fills the fields, and
 * three two-choice spinners (person or company, Italy or elsewhere, identity document or passport)
 * decide which field groups are visible. Saving checks that every visible text field is filled,
 * copies the form into the loaded record or a new one, and sends it; a true reply closes the
 * activity with RESULT_OK. The fragment is the selection listener for all three spinners, so any
 * choice re-runs updateVisibilitys.
 */
package com.brirenex.fuudly.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.brirenex.cavagrande.fragments.BaseFragment;
import com.brirenex.cavagrande.utils.NetUtils;
import com.brirenex.fuudly.API;
import com.brirenex.fuudly.Base;
import com.brirenex.fuudly.R;
import com.brirenex.fuudly.objects.InvoiceElement;

public class InvoiceFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onInvoiceCustomer writes to the views found in processView, so the reply needs them
        // already set.
        API.getInvoiceCustomer().vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<InvoiceElement>() {
            @Override
            public void onComplete(InvoiceElement element) {
                onInvoiceCustomer(element);
            }
        });
    }

    @Override
    protected int getFragmentID() {
        return R.layout.fragment_invoice;
    }

    @Override
    protected int getListID(int position) {
        // The list slot uses the same layout as the fragment itself.
        return R.layout.fragment_invoice;
    }

    /**
     * Form fields filled by onInvoiceCustomer and read back by saveAndFinish.
     */
    EditText first_name, last_name, address, nation, city, zip, provice, email, companyTitle, documentNumber, fiscalCode, vatNumber;
    Spinner documentType, customerType, nationSpinner;

    /**
     * Group containers that updateVisibilitys shows or hides; validation depends on them because
     * fields inside hidden groups are skipped.
     */
    View personLay, companyLay, fiscalCodeLay, documentNumberLay, nationLay, vatNumberLay, documentTypeLay, saveBtn;

    protected void processView(ViewGroup containerView) {
        super.processView(containerView);
        customerType = (Spinner) containerView.findViewById(R.id.customerType);
        nationSpinner = (Spinner) containerView.findViewById(R.id.nationSpinner);
        documentType = (Spinner) containerView.findViewById(R.id.documentType);
        first_name = (EditText) containerView.findViewById(R.id.first_name);
        last_name = (EditText) containerView.findViewById(R.id.last_name);
        city = (EditText) containerView.findViewById(R.id.city);
        zip = (EditText) containerView.findViewById(R.id.zip);
        address = (EditText) containerView.findViewById(R.id.address);
        email = (EditText) containerView.findViewById(R.id.email);
        nation = (EditText) containerView.findViewById(R.id.nation);
        companyTitle = (EditText) containerView.findViewById(R.id.company_title);
        provice = (EditText) containerView.findViewById(R.id.province);
        documentNumber = (EditText) containerView.findViewById(R.id.document_number);
        fiscalCode = (EditText) containerView.findViewById(R.id.fiscal_code);
        vatNumber = (EditText) containerView.findViewById(R.id.vat_number);
        personLay = containerView.findViewById(R.id.person_lay);
        companyLay = containerView.findViewById(R.id.company_lay);
        fiscalCodeLay = containerView.findViewById(R.id.fiscal_code_lay);
        documentNumberLay = containerView.findViewById(R.id.document_number_lay);
        nationLay = containerView.findViewById(R.id.nation_lay);
        vatNumberLay = containerView.findViewById(R.id.vat_number_lay);
        documentTypeLay = containerView.findViewById(R.id.documentTypeLay);

        saveBtn = containerView.findViewById(R.id.saveBtn);
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAndFinish();
            }
        });


        // Only the position matters to the rest of the class: 0 means person, Italy or identity
        // document, and 1 the other choice.
        String[] customerTypes = {"Fattura a persona fisica", "Fattura ad Azienda"};
        ArrayAdapter<String> customerTypeAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, customerTypes);
        customerTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        customerType.setAdapter(customerTypeAdapter);
        customerType.setOnItemSelectedListener(this);

        String[] nations = {"Italia", "Altra nazione"};
        ArrayAdapter<String> nationTypeAdapterAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, nations);
        nationTypeAdapterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nationSpinner.setAdapter(nationTypeAdapterAdapter);
        nationSpinner.setOnItemSelectedListener(this);

        String[] documentTypes = {"Documento di identià", "Passaporto"};
        ArrayAdapter<String> documentTypesAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, documentTypes);
        documentTypesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        documentType.setAdapter(documentTypesAdapter);
        documentType.setOnItemSelectedListener(this);

    }

    /**
     * Loaded customer record, or null when none came back, in which case saveAndFinish builds a
     * new one.
     */
    private InvoiceElement mInvoiceElement;

    private void onInvoiceCustomer(InvoiceElement e) {
        // Stored before the null check, so a null reply also drops any earlier record.
        mInvoiceElement = e;
        if (e == null) return;

        // Each boolean maps onto position 0 or 1; the resulting selection callbacks then update
        // visibility.
        customerType.setSelection(e.isCustomerPerson() ? 0 : 1);
        documentType.setSelection(e.hasIdentity() ? 0 : 1);
        nationSpinner.setSelection(e.isItalian() ? 0 : 1);

        first_name.setText(e.first_name);
        last_name.setText(e.last_name);
        companyTitle.setText(e.title);
        address.setText(e.address);
        zip.setText(e.address_code);
        provice.setText(e.address_zone);
        email.setText(e.email);
        nation.setText(e.nation);
        city.setText(e.city);
        // The single document_code fills all three code fields; only the one left visible is read
        // back on save.
        documentNumber.setText(e.document_code);
        fiscalCode.setText(e.document_code);
        vatNumber.setText(e.document_code);
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // A change on any of the three spinners reshapes the form.
        updateVisibilitys();

    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {

    }


    /**
     * Person in Italy shows the fiscal code; person elsewhere shows document number and type;
     * company shows the company fields and the VAT number only in Italy. The company branch leaves
     * the document-number group as it was. The nation text field shows only when the nation
     * spinner is not on Italy.
     */
    private void updateVisibilitys() {
        if (customerType.getSelectedItemPosition() == 0) {
            personLay.setVisibility(View.VISIBLE);
            companyLay.setVisibility(View.GONE);
            vatNumberLay.setVisibility(View.GONE);
            if (nationSpinner.getSelectedItemPosition() == 0) {
                fiscalCodeLay.setVisibility(View.VISIBLE);
                documentNumberLay.setVisibility(View.GONE);
                documentTypeLay.setVisibility(View.GONE);
            } else {
                fiscalCodeLay.setVisibility(View.GONE);
                documentNumberLay.setVisibility(View.VISIBLE);
                documentTypeLay.setVisibility(View.VISIBLE);
            }
        } else {
            personLay.setVisibility(View.GONE);
            companyLay.setVisibility(View.VISIBLE);
            documentTypeLay.setVisibility(View.GONE);

            fiscalCodeLay.setVisibility(View.GONE);
            if (nationSpinner.getSelectedItemPosition() == 0) {
                vatNumberLay.setVisibility(View.VISIBLE);
            } else {
                vatNumberLay.setVisibility(View.GONE);

            }
        }

        if (nationSpinner.getSelectedItemPosition() == 0) {
            nationLay.setVisibility(View.GONE);
        } else {
            nationLay.setVisibility(View.VISIBLE);

        }
    }

    private boolean checkEmpty(EditText e) {
        // isShown is true only when the view and all its ancestors are visible, so fields in
        // hidden groups never count as missing.
        return e.isShown() && e.getText().length() == 0;
    }

    /**
     * Returns false at the first visible empty field; hidden fields pass whatever they hold.
     */
    private boolean check() {

        if (checkEmpty(first_name))
            return false;
        if (checkEmpty(last_name))
            return false;
        if (checkEmpty(address))
            return false;

        if (checkEmpty(nation))
            return false;
        if (checkEmpty(city))
            return false;
        if (checkEmpty(email))
            return false;
        if (checkEmpty(companyTitle))
            return false;
        if (checkEmpty(documentNumber))
            return false;

        if (checkEmpty(fiscalCode))
            return false;

        if (checkEmpty(vatNumber))
            return false;
        if (checkEmpty(provice))
            return false;
        if (checkEmpty(zip))
            return false;
        return true;
    }


    private void saveAndFinish() {
        // One generic message; the empty field itself is not pointed out.
        if (!check()) {
            Toast.makeText(Base.getContext(), "Tutti i campi sono obbligatori", Toast.LENGTH_LONG).show();
            return;
        }

        // With no loaded record, a new one built from a null string receives all the values below.
        if (mInvoiceElement == null)
            mInvoiceElement = new InvoiceElement((String) null);

        // Position 0 saves PERSON and IDENTITY, position 1 COMPANY and PASSPORT.
        mInvoiceElement.customer_type = customerType.getSelectedItemPosition() == 0 ? "PERSON" : "COMPANY";
        mInvoiceElement.document_type = documentType.getSelectedItemPosition() == 0 ? "IDENTITY" : "PASSPORT";
        mInvoiceElement.first_name = first_name.getText().toString();
        mInvoiceElement.last_name = last_name.getText().toString();
        mInvoiceElement.address = address.getText().toString();
        // The typed nation is used only for position 1; otherwise the fixed Italia value is saved.
        mInvoiceElement.nation = nationSpinner.getSelectedItemPosition() == 1 ? nation.getText().toString() : "Italia";
        mInvoiceElement.city = city.getText().toString();
        mInvoiceElement.address_zone = provice.getText().toString();
        mInvoiceElement.address_code = zip.getText().toString();
        mInvoiceElement.email = email.getText().toString();
        mInvoiceElement.title = companyTitle.getText().toString();

        // These run in order, so the last visible field wins: a company in Italy saves the VAT
        // number, a person elsewhere the document number, a person in Italy the fiscal code. If
        // none is shown, document_code keeps its earlier value.
        if (vatNumber.isShown())
            mInvoiceElement.document_code = vatNumber.getText().toString();

        if (documentNumber.isShown())
            mInvoiceElement.document_code = documentNumber.getText().toString();

        if (fiscalCode.isShown())
            mInvoiceElement.document_code = fiscalCode.getText().toString();

        if (nationSpinner.getSelectedItemPosition() == 0)
            mInvoiceElement.nation = "Italia";


        // The screen closes with RESULT_OK only on an explicit true; false or null leaves the form
        // open with no message. A screen already left has nothing to close.
        API.saveInvoiceCustomer(mInvoiceElement).vai(NetUtils.Origin.WEB_NO_CACHE, new NetUtils.RequestListener<Boolean>() {
            @Override
            public void onComplete(Boolean aBoolean) {
                if (aBoolean != null && aBoolean && getActivity() != null) {
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }

            }
        });
    }
}
