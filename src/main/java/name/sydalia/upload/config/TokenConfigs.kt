/*
 * Config types for two token-based host kinds; the two differ only in the form type they bind.
 */
package name.sydalia.upload.config

import name.sydalia.upload.entity.form.GitCodingForm
import name.sydalia.upload.entity.form.GiteeForm

class GiteeConfig : TokenConfig<GiteeForm>()

class GitCodingConfig : TokenConfig<GitCodingForm>()
