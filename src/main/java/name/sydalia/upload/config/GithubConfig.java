package name.sydalia.upload.config;

import name.sydalia.upload.entity.form.GithubForm;

public final class GithubConfig extends TokenConfig<GithubForm> {
    @Override
    public String dealUrl(String url) {
        if (!this.getEnableCDN()) {
            return super.dealUrl(url);
        } else if (url.length() == 0) {
            return "";
        } else {
            // Turn a raw GitHub URL into a jsDelivr one that pins the branch after the repo name
            String repo = this.getSecretValue() + "/" + this.getRepoName();
            // Example: for user "u", repo "r" and branch "main",
            // raw.githubusercontent.com/u/r/main/a.png becomes cdn.jsdelivr.net/gh/u/r@main/a.png.
            String branch = "@" + this.getBranch();
            return url.replace("raw.githubusercontent.com/" + repo + "/" + this.getBranch() + "/", "cdn.jsdelivr.net/gh/" + repo + branch + "/");
        }
    }

    @Override
    public boolean hasConfig() {
        return super.hasConfig() && this.getRepoBranch().length() > 0;
    }
}
